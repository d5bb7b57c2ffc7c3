/*
 * Records one ad-mediation step (cancel, skip, cache fetch, load, show, bid, click) as an
 * analytics event with timing, network and error data. Events are made through the companion
 * create helpers, which stamp start and end with the same clock reading and log a one-line summary
 * for every action except bidding. Callers may then set an error or bid info, call markEnd and add
 * extra params. buildParams merges the toMap output with session and waterfall context and those
 * extra params into one map.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDLog
import io.renreria.sdk.mediation.AdMediator
import java.util.Date

class AdEvent : BaseEvent() {
    /**
     * Millisecond wall-clock times; create sets both to the same value, so the event stays
     * immediate until markEnd gives a different time.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null
    var error: Throwable? = null
    var bidInfo: String? = null
    var networkUid: Int? = null
    var action: AdAction? = null
    /**
     * Extra key/values from addParams, created lazily on the first call; while null, buildParams
     * adds nothing from it.
     */
    private var params: MutableMap<String, Any?>? = null

    fun recordError(error: Throwable) { this.error = error }
    fun recordBidInfo(bidInfo: String) { this.bidInfo = bidInfo }
    fun markEnd(time: Long) { endTime = time }
    /**
     * True when the span is zero, which holds right after create and whenever markEnd receives the
     * start time again.
     */
    val isImmediate: Boolean get() = startTime != null && startTime == endTime
    /**
     * Seconds between start and end, 0.0 when no end is set, with a missing start counted as 0.
     * Example: start 1000 and end 3500 give 2.5.
     */
    val durationSeconds: Double get() {
        val end = endTime ?: return 0.0
        val start = startTime ?: 0L
        return (end - start).toDouble() / 1000.0
    }

    fun buildParams(
        sessionId: String,
        sessionName: String,
        sessionTime: Double,
        waterfallUids: Array<Int>,
        waterfallId: String,
        formatName: String
    ): Map<String, Any?> {
        // Position of the network in the waterfall, or -1 if it is absent or unset. Example: uids
        // [5, 7, 9] with networkUid 7 give 1.
        val index = networkUid?.let { waterfallUids.indexOf(it) } ?: -1
        val map = mutableMapOf<String, Any?>()

        // Base event fields go in first, so the context keys below and then the extra params
        // overwrite any clashing key.
        map.putAll(this.toMap())
        
        map["waterfall.id"] = waterfallId
        map["waterfall"] = waterfallUids.contentToString()
        map["session.id"] = sessionId
        map["ad.format"] = formatName
        map["session.name"] = sessionName
        map["session.time"] = sessionTime
        // A missing index is written as the text null rather than as a null value.
        map["waterfall.index"] = if (index == -1) "null" else index.toString()

        // Null values are skipped, so an extra param can never clear a key set above.
        params?.forEach { (k, v) -> if (v != null) map[k] = v }
        return map
    }

    fun addParams(param: Map<String, Any?>) {
        // Later calls merge into the same map, and a repeated key takes the newest value.
        if (params == null) params = mutableMapOf()
        params?.putAll(param)
    }

    override fun toMap(): MutableMap<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        map["duration"] = durationSeconds
        map["immediate"] = isImmediate
        networkUid?.let { 
            map["network.uid"] = it
            map["network.slug"] = AdMediator.IdBuilder.nameOf(it).lowercase()
        }
        bidInfo?.let { map["bid-info"] = it }
        // ok is 0 or 1 depending on whether an error was recorded; both error fields take its
        // message, or empty text when the message is null.
        if (error != null) {
            map["ok"] = 0
            map["error.code"] = error?.message ?: ""
            map["error"] = error?.message ?: ""
        } else {
            map["ok"] = 1
        }
        return map
    }

    override fun toString(): String {
        // Immediate events omit the duration; otherwise a span of 2.5 s prints as " in 2.5s".
        val timeInfo = if (isImmediate) "" else " in %.1fs".format(durationSeconds)
        // Bidding has no case here and falls to else, giving empty text, which create never logs
        // anyway.
        return when (action) {
            AdAction.Cancel -> "\uD83D\uDFE8 %.1f cancelled".format(sessionTime)
            AdAction.SkipAll -> "\uD83D\uDFE9 %.1f all skipped : max_cached limit".format(sessionTime)
            AdAction.SkipAdReady, AdAction.SkipNotCacheable -> {
                val format = if (error != null) "\uD83D\uDFE5 %.1f %s skip %s failed%s : %s" else "\uD83D\uDFE9 %.1f %s skipped %s %s"
                val reason = if (action == AdAction.SkipAdReady) "ready ad" else "not_cacheable ad"
                // A missing networkUid is passed to nameOf as 0.
                format.format(sessionTime, AdMediator.IdBuilder.nameOf(networkUid ?: 0), reason, timeInfo, error?.message ?: "")
            }
            AdAction.GetFromCache -> {
                val format = if (error != null) "\uD83D\uDFE5 %.1f %s get ad from cache failed%s : %s" else "\uD83D\uDFE9 %.1f %s get ad from cache%s"
                format.format(sessionTime, AdMediator.IdBuilder.nameOf(networkUid ?: 0), timeInfo, error?.message ?: "")
            }
            AdAction.Load -> {
                val format = if (error != null) "\uD83D\uDFE5 %.1f %s load ad failed%s : %s" else "\uD83D\uDFE9 %.1f %s loaded%s"
                format.format(sessionTime, AdMediator.IdBuilder.nameOf(networkUid ?: 0), timeInfo, error?.message ?: "")
            }
            AdAction.Show -> {
                val format = if (error != null) "\uD83D\uDFE5 %.1f %s show ad failed%s : %s" else "\uD83D\uDFE9 %.1f %s shown%s"
                format.format(sessionTime, AdMediator.IdBuilder.nameOf(networkUid ?: 0), timeInfo, error?.message ?: "")
            }
            AdAction.Click -> "%.1f %s clicked%s".format(sessionTime, AdMediator.IdBuilder.nameOf(networkUid ?: 0), timeInfo)
            else -> ""
        }
    }

    companion object {
        /**
         * All fields are set before the log line is built, because toString reads action,
         * networkUid and sessionTime.
         */
        fun create(action: AdAction, networkUid: Int?, sessionTime: Double): AdEvent {
            val event = AdEvent()
            event.actionName = getActionName(action)
            event.startTime = Date().time
            event.endTime = event.startTime
            event.networkUid = networkUid
            event.action = action
            event.sessionTime = sessionTime
            if (action != AdAction.Bidding) {
                BIDLog.d("Event", event.toString())
            }
            return event
        }

        /**
         * Both skip-ad actions map to null, so those events carry no action name.
         */
        fun getActionName(action: AdAction): String? {
            return when (action) {
                AdAction.Cancel -> "cancel"
                AdAction.SkipAll -> "skip-all"
                AdAction.SkipAdReady, AdAction.SkipNotCacheable -> null
                AdAction.GetFromCache -> "get_from_cache"
                AdAction.Load -> "load"
                AdAction.Show -> "show"
                AdAction.Bidding -> "bid.session"
                AdAction.Click -> "click"
            }
        }

        fun createCancel(sessionTime: Double) = create(AdAction.Cancel, null, sessionTime)
        fun createSkipAll(sessionTime: Double) = create(AdAction.SkipAll, null, sessionTime)
        fun createSkipAdReady(networkUid: Int?, sessionTime: Double) = create(AdAction.SkipAdReady, networkUid, sessionTime)
        fun createSkipNotCacheable(networkUid: Int?, sessionTime: Double) = create(AdAction.SkipNotCacheable, networkUid, sessionTime)
        fun createGetFromCache(networkUid: Int?, sessionTime: Double) = create(AdAction.GetFromCache, networkUid, sessionTime)
        fun createLoad(networkUid: Int?, sessionTime: Double) = create(AdAction.Load, networkUid, sessionTime)
        fun createShow(networkUid: Int?, sessionTime: Double) = create(AdAction.Show, networkUid, sessionTime)
        fun createBidding(sessionTime: Double) = create(AdAction.Bidding, null, sessionTime)
        fun createClick(networkUid: Int?, sessionTime: Double) = create(AdAction.Click, networkUid, sessionTime)
    }
}
