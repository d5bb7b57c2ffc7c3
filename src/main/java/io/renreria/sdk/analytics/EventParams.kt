/*
 * Pairs an event name with its parameters, handed out alone or with "lat" and "lon" added;
 * current() reads tracker, publisher and app context at the moment it is called.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDConfiguration

/**
 * The name and parameters of an SDK-level event. current() gives the start event of the running
 * SdkTracker session.
 */
internal class EventParams(val eventName: String?, private val params: Map<String, Any?>) {

    /**
     * Map plus builds a new map, so params is never changed; existing lat or lon keys take the new
     * values.
     */
    fun withLocation(latitude: String, longitude: String): Map<String, Any?> =
        params + mapOf("lat" to latitude, "lon" to longitude)

    fun withoutLocation(): Map<String, Any?> = params

    companion object {
        fun current(): EventParams {
            val context = BIDConfiguration.appContext
            return EventParams(
                "sdk.start",
                mapOf(
                    "session.id" to SdkTracker.instance?.sessionId,
                    "pubid" to AnalyticsManager.pubid(),
                    "app.bundle" to context?.let { AppInfo.helper.getPackageName(it) },
                    "app.name" to context?.let { AppInfo.helper.getAppName(it) }
                )
            )
        }
    }
}
