/*
 * Accepts analytics calls but records no events and sends nothing over the network.
 */
package io.renreria.sdk.analytics

class NoOpAnalytics(
    mode: Int,
    token: String,
    trackUrl: String?,
    secret: String?,
    networks: Set<EventTarget>?
) : AnalyticsEvent(null, token, trackUrl, secret, networks) {

    override fun track(event: String?, properties: MutableMap<String, Any>?) {
        // Events are not recorded by this implementation.
    }

    override fun flush(onResult: (String) -> Unit) {
        // Nothing is sent here; the caller is told "in_work" straight away.
        onResult("in_work")
    }
}
