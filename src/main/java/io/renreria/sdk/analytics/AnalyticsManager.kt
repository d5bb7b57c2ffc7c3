/*
 * Sends analytics events to the configured back-ends through one singleton. The instance is
 * created by its companion and registers itself for NetworkEventDispatcher state changes, so the
 * stop flush needs no further setup. setProviders is the call that releases queued events.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.NetworkEventDispatcher
import io.renreria.sdk.StateListener

/**
 * The SDK-wide analytics object. It passes each event to the back-ends (built from the
 * configuration's trackers) whose targets take the event's channel, and flushes the back-ends when
 * the app goes to the background. Events tracked before the back-ends are set wait for them. A
 * back-end whose targets could not be read (EventTarget.fromJson gave null) takes every channel.
 */
class AnalyticsManager private constructor() : StateListener {
    private val logTag = "BIDAnalytics"
    private var pubid: String? = null
    private var providers: List<AnalyticsEvent>? = null
    private val waiting = ArrayList<Pair<String, Map<String, Any?>>>()

    init {
        NetworkEventDispatcher.addStateListener(this)
    }

    fun setConfig(pubid: String, config: BIDConfiguration) {
        this.pubid = pubid
    }

    fun track(name: String, params: Map<String, Any?>) {
        val current = providers
        // Example: three tracks made before setProviders wait here and reach the back-ends in the
        // same order when setProviders replays them.
        if (current == null) {
            waiting.add(name to params)
            return
        }
        val target = EventTarget.targetFor(name)
        current.forEach { provider ->
            if (provider.track?.contains(target) != false) {
                val properties = mutableMapOf<String, Any>()
                // Null values are dropped and a fresh map is built for each back-end, so {a=1,
                // b=null} arrives as {a=1}.
                params.forEach { (key, value) -> if (value != null) properties[key] = value }
                provider.track(name, properties)
            }
        }
    }

    override fun stateChanged(state: String) {
        // Only the "stop" state does anything; every other state is ignored.
        if (state == "stop") {
            providers?.forEach { provider -> provider.flush { BIDLog.d(logTag, it) } }
        }
    }

    companion object {
        val instance = AnalyticsManager()

        /** The app key handed to the back-ends: the pubid given at start. */
        fun pubid(): String? = instance.pubid

        fun setProviders(providers: List<AnalyticsEvent>) {
            instance.providers = providers
            // providers is assigned before the replay, so each replayed track goes straight to the
            // back-ends instead of being queued again.
            instance.waiting.forEach { (name, params) -> instance.track(name, params) }
            instance.waiting.clear()
        }
    }
}
