/*
 * Defines the common shape of an analytics backend, where track queues events and flush sends
 * them. A shared factory builds one backend per numeric type and caches it in the companion map
 * for reuse.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDConfiguration

abstract class AnalyticsEvent(type: Int?, token: String, endpoint: String?, apiKey: String?, track: Set<EventTarget>?) {
    val type: Int? = type
    val apiKey: String? = apiKey
    val token: String = token
    open val endpoint: String? = endpoint
    val track: Set<EventTarget>? = track

    val isReady: Boolean
        get() = true

    abstract fun track(event: String?, properties: MutableMap<String, Any>?)
    abstract fun flush(onResult: (String) -> Unit)

    class Factory {
        fun create(type: Int?, token: String?, endpoint: String?, apiKey: String?, track: Set<EventTarget>?): AnalyticsEvent? {
            // Returns null without touching the cache when type, token or apiKey is missing or no
            // BIDConfiguration is current.
            if (type == null || token == null || BIDConfiguration.current() == null || apiKey == null) return null

            // A cached instance is returned whatever the other arguments are now.
            val instanceForType = instances[type]
            if  (instanceForType != null) {
                return instanceForType
            }
            var event: AnalyticsEvent? = null
            when (type) {
                1 -> event = MixpanelTracker(type, token, endpoint, apiKey, track)
                2 -> event = NoOpAnalytics(type, token, endpoint, apiKey, track)
                3 -> event = if(endpoint.isNullOrEmpty()) null else RenreriaAnalytics(type, token, endpoint, apiKey, track)
            }
            // isReady is always true, so every built instance is cached. Unknown types, and type 3
            // with a null or empty endpoint, return null.
            if (event != null && event.isReady) {
                instances[type] = event
            }

            return event
        }
    }

    companion object {
        private val instances = emptyMap<Int, AnalyticsEvent>().toMutableMap()
        val factory = Factory()
    }
}
