/*
 * Turns the steps of one session into AdEvents and sends them to AnalyticsManager. A session comes
 * from a Factory fixed to load or show, which sets the session name carried by every event. Times
 * are measured through SessionClock from the moment the tracker is created. The start methods
 * return an open event, which the caller later passes to the matching result method so the end
 * time is stamped. The other track methods create and send an event in one step.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDLog

/**
 * The analytics of one load or show session: builds the session's AdEvents and hands each
 * finished one, with the session's parameters, to AnalyticsManager.
 */
class AnalyticsTracker private constructor(
    private val type: SessionTrackerType,
    private val sessionId: String,
    private val waterfallUids: Array<Int>,
    private val waterfallId: String,
    private val format: String
) {
    private val startTime = SessionClock.now()

    /**
     * Elapsed clock units divided by 1000, so 2500 units after creation gives 2.5. Every event is
     * created with this value.
     */
    private val sessionTime: Double
        get() = (SessionClock.now() - startTime) / 1000.0

    private val sessionName: String
        get() = when (type) {
            SessionTrackerType.BIDSessionTrackerType_Load -> "load"
            SessionTrackerType.BIDSessionTrackerType_Show -> "show"
            SessionTrackerType.BIDSessionTrackerType_Bid -> "bid"
        }

    fun startLoadEvent(networkId: Int): AdEvent = AdEvent.createLoad(networkId, sessionTime)

    /**
     * A null event sends nothing.
     */
    fun trackLoadResult(event: AdEvent?, error: Throwable?) {
        event?.let { finishEvent(it, error) }
    }

    fun startShowEvent(networkId: Int): AdEvent = AdEvent.createShow(networkId, sessionTime)

    fun trackShowResult(event: AdEvent, error: Throwable?) = finishEvent(event, error)

    /** A show that completes at once. */
    fun trackShown(networkId: Int, error: Throwable?) {
        // Unlike finishEvent, this sets no end time before sending.
        val event = AdEvent.createShow(networkId, sessionTime)
        error?.let { event.recordError(it) }
        send(event)
    }

    fun trackCached(networkId: Int, error: Throwable?) {
        val event = AdEvent.createGetFromCache(networkId, sessionTime)
        error?.let { event.recordError(it) }
        send(event)
    }

    fun trackClick(networkId: Int, params: Map<String, Any?>?) {
        val event = AdEvent.createClick(networkId, sessionTime)
        params?.let { event.addParams(it) }
        send(event)
    }

    /** A network skipped because its ads are not cacheable. */
    fun skip(networkId: Int) = send(AdEvent.createSkipNotCacheable(networkId, sessionTime))

    /** The rest of the waterfall skipped because the cache limit was reached. */
    fun clear() = send(AdEvent.createSkipAll(sessionTime))

    /** The session cancelled. */
    fun finish() = send(AdEvent.createCancel(sessionTime))

    /**
     * Only logs; succeeded does not go into any event.
     */
    fun setSucceeded(succeeded: Boolean) {
        BIDLog.d("Analytics", "$sessionName session $sessionId finished, succeeded: $succeeded")
    }

    /**
     * Stamps the end with the current clock, adds the error if there is one, then sends.
     */
    private fun finishEvent(event: AdEvent, error: Throwable?) {
        event.markEnd(SessionClock.now())
        error?.let { event.recordError(it) }
        send(event)
    }

    private fun send(event: AdEvent) {
        // Skip events carry no action name and are only logged.
        val name = event.actionName ?: return
        // Every event carries the tracker's session id, session name, waterfall uids, waterfall id
        // and format, plus its own session time.
        AnalyticsManager.instance.track(
            name,
            event.buildParams(sessionId, sessionName, event.sessionTime, waterfallUids, waterfallId, format)
        )
    }

    /**
     * The internal constructor keeps factory creation inside the SDK module; other callers use the
     * two factories below.
     */
    class Factory internal constructor(private val type: SessionTrackerType) {
        fun create(sessionId: String, waterfallUids: Array<Int>, waterfallId: String, format: String): AnalyticsTracker =
            AnalyticsTracker(type, sessionId, waterfallUids, waterfallId, format)
    }

    companion object {
        /** Show sessions: the waterfall show and the shown ad's clicks. */
        val showFactory = Factory(SessionTrackerType.BIDSessionTrackerType_Show)

        /** Load sessions: the caching pass. */
        val loadFactory = Factory(SessionTrackerType.BIDSessionTrackerType_Load)

        /**
         * Always makes a show tracker, exactly as showFactory.create does.
         */
        fun create(sessionId: String, waterfallUids: Array<Int>, waterfallId: String, format: String): AnalyticsTracker =
            showFactory.create(sessionId, waterfallUids, waterfallId, format)
    }
}
