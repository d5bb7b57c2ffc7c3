package io.renreria.sdk.analytics

/**
 * `mode` is ignored, and null is passed to the base class instead.
 */
class NoOpAnalytics(
    mode: Int,
    token: String,
    trackUrl: String?,
    secret: String?,
    networks: Set<Network>?
) : AnalyticsBase(null, token, trackUrl, secret, networks) {

    override fun trackEvent(name: String?, eventGroup: String, properties: Map<String, Any?>?) {
        // Events are not recorded by this implementation.
    }

    /**
     * No request is made; the callback immediately receives "in_work".
     */
    override fun sendLogs(eventGroup: String, onsuccess: (String) -> Unit) {
        onsuccess("in_work")
    }
}
