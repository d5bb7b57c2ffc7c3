/*
 * Runs a caching waterfall over the given ad networks, and constructing the object starts it at
 * once. cacheNext takes networks from the front of a pending copy while fewer than maxConcurrent
 * loads are in flight and fewer than maxCached ads have loaded. Each load callback records the
 * outcome in the cache log, tracker and delegate, then notifies the listener on the main thread
 * and calls cacheNext again to refill the slot. When pending and inProgress are both empty,
 * finishCaching stops the job and hands cachedCount to completion. cancel stops the job without
 * calling completion, and the finished flag makes any later callbacks do nothing.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BidCachingDelegate
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.logs.CacheLog
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.mediation.MediationNetworks
import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol
import io.renreria.sdk.utils.dispatch_main

import java.lang.ref.WeakReference
import java.util.UUID

internal class CacheJob(
    val listener: CacheListener?,
    val format: AdFormat,
    val tag: String?,
    val cacheables: Array<AdNetwork>,
    var bid: BiddingModel?,
    val bidCachingDelegate: WeakReference<BidCachingDelegate>,
    val maxConcurrent: Int,
    val maxCached: Int,
    val completion: (Int) -> Unit
) {

    val loadSessionId = UUID.randomUUID().toString()
    private val waterfallId = MediationNetworks.waterfallId(cacheables)
    /**
     * With tag "home" this is ":home", and with a null tag it is empty, so logTag carries no stray
     * colon.
     */
    private val tagSuffix = tag?.let { ":$it" } ?: ""
    private val inProgress = arrayListOf<CacheableAd>()
    /**
     * A mutable copy that cacheNext consumes, while cacheables keeps the full original order for
     * log indices and cachedCacheables.
     */
    private val pending = cacheables.toMutableList()

    private val logTag = "${format.name}$tagSuffix Cache[${loadSessionId.take(3)}:$waterfallId]"
    private val cacheLog: CacheLog =
        CacheLog(loadSessionId, MediationNetworks.networkList(pending.toTypedArray()), waterfallId, "")

    /**
     * The tracker is created on first use, which is the first skipped or started network.
     */
    private val tracker: AnalyticsTracker by lazy {
        AnalyticsTracker.create(
            loadSessionId,
            MediationNetworks.networkList(pending.toTypedArray()),
            waterfallId,
            format.slug()
        )
    }

    val timeout = 15.0

    var cachedCount = 0
    var cacheLimitReached = false
    var finished: Boolean = false

    /**
     * Because start runs here, onSkipped and the first load calls can happen before the
     * constructor returns.
     */
    init {
        BIDLog.d(
            logTag,
            "CREATED with Cacheables Count: ${cacheables.size}; maxCC: $maxConcurrent; maxC: $maxCached"
        )
        this.start()
    }

    fun cacheNext() {
        if (this.finished) {
            BIDLog.d(logTag, "IGNORE next cacheable. Caching is not active")
            return
        }
        // Returning here also stops the recursion at the end of cacheNext, so a full pipeline
        // waits for a load callback to call cacheNext again.
        if (inProgress.size >= this.maxConcurrent) {
            BIDLog.d(logTag, "IGNORE next cacheable. Max Concurent Caching Limit reached")
            return
        }
        // The limit is only acted on while networks remain. For example, with maxCached 2,
        // cachedCount 2 and 3 pending, all 3 are dropped and the job is flagged as limit-reached.
        if (cachedCount >= this.maxCached && pending.size > 0) {
            cacheLimitReached = true
            BIDLog.d(logTag, "IGNORE next cacheable. Max Cached Limit reached")
            pending.clear()
        } else {
            // This is measured before removal, so it is true when the network taken now is the
            // last one queued.
            val isLast = pending.size == 1
            val network = pending.getOrNull(0)
            if (network != null) {
                pending.remove(network)
                // Position is 1-based in the original list and is used only for logs.
                var index = cacheables.indexOf(network) + 1
                // A network that already holds an ad ends the waterfall, since every remaining
                // pending entry is dropped.
                if (network.isAdReady()) {
                    BIDLog.d(
                        logTag,
                        "__[$index] /${network.networkId()}.${network.name()}/__ IGNORE. Previously cached ad found."
                    )
                    pending.clear()
                    // Queue the bid's ad if it still needs loading
                    val ads = bid?.adNetwork
                    // The bid's network is queued as the sole remaining entry only when this ready
                    // network is not a bidding one and the bid's ad is not ready yet.
                    if (ads != null && network.isBidding() == false && !ads.isAdReady()) {
                        pending.add(ads)
                    }
                } else if (network.cachePolicy() == CachePolicy.LoadAdDontCache) {
                    cacheLog.setStatus(network.networkId(), CacheStatus.NotCacheable)
                    tracker.trackNotCacheable(network.networkId())
                    BIDLog.d(
                        logTag,
                        "__[$index] /${network.networkId()}.${network.name()}/__ SKIPED. Ad not cacheable"
                    )
                    // A skipped network occupies no slot, so the recursion below moves straight on
                    // to the next one.
                    listener?.onSkipped(this, network)
                } else {
                    BIDLog.d(logTag, "__[$index] /${network.networkId()}.${network.name()}/__ START")
                    inProgress.add(network)
                    val event = tracker.startLoad(network.networkId())
                    val entry = cacheLog.startEntry(network.networkId())
                    val info = AdInfo(format).apply {
                        loadSessionId = this@CacheJob.loadSessionId
                        waterfallId = this@CacheJob.waterfallId
                        networkId = network.networkId()
                    }
                    network.load(
                        timeout,
                        null,
                        this.bidCachingDelegate.get()?.activity,
                        if (bid?.adNetwork == network) bid?.bid else null,
                        info
                    ) { ad, adTag, error ->
                        if (this.finished) return@load
                        info.adTag = adTag
                        info.ad = ad

                        if (ad != null) {
                            if (ad is BIDRevenueAdapterProtocol) {
                                ad.trackingParams()?.let { event.addParams(it) }
                            }
                        }

                        entry.setError(error)
                        tracker.finishLoad(event, error)
                        this.bidCachingDelegate.get()?.finishCaching(info, error)

                        if (error != null) {
                            index = cacheables.indexOf(network) + 1
                            BIDLog.d(
                                logTag,
                                "__[$index] /${network.networkId()}.${network.name()}/__ Did FAILED to load ad with error: ${error.message}"
                            )
                        } else {
                            index = cacheables.indexOf(network) + 1
                            BIDLog.d(logTag, "__[$index] /${network.networkId()}.${network.name()}/__ Did load ad")
                            // Only loads that succeed within this job are counted, so this can
                            // differ from countCached, which also counts ads that were ready
                            // beforehand.
                            cachedCount += 1
                        }
                        inProgress.remove(network)
                        index = cacheables.indexOf(network) + 1
                        BIDLog.d(logTag, "__[$index] /${network.networkId()}.${network.name()}/__ END")
                        if (!this.finished) {
                            // The listener and the next refill run on the main thread, after
                            // inProgress has already freed this slot.
                            dispatch_main {
                                if (error != null) {
                                    listener?.onLoadFailed(this@CacheJob, info, network, error)
                                } else {
                                    listener?.onLoaded(this@CacheJob, info, network)
                                }
                                cacheNext()
                            }
                        }
                    }
                }
            }
            if (isLast) {
                BIDLog.d(logTag, "END Queue Reached. No more cacheables left to cache")
            }
        }
        // Keeps pulling until a slot limit stops it, and finishes once nothing is queued or
        // loading.
        if (pending.isNotEmpty()) {
            cacheNext()
        } else if (inProgress.isEmpty()) {
            finishCaching()
        }
    }

    /**
     * Checks isAdReady on every original network in waterfall order, whether or not this job
     * loaded it.
     */
    fun cachedCacheables(): ArrayList<CacheableAd> {
        val cacheables = arrayListOf<CacheableAd>()
        for (c in this.cacheables) {
            if (c.isAdReady()) cacheables.add(c)
        }
        BIDLog.d(logTag, "cachedCachabels Count: ${cacheables.size}")
        return cacheables
    }

    fun countCached(): Int {
        BIDLog.d(logTag, "cachedCount Count: ${cachedCacheables().size}")
        // Calls cachedCacheables a second time, so the logged count and the returned count come
        // from separate checks.
        return cachedCacheables().size
    }

    fun finishCaching() {
        if (finished) {
            BIDLog.d(logTag, "IGNORE finish caching. Caching is already finished")
            return
        }
        stop()
        BIDLog.d(logTag, "END Caching. Number of Cached: ${countCached()}")
        // Reaching the limit is reported as a successful finish. Otherwise success means at least
        // one original network holds a ready ad.
        if (cacheLimitReached) {
            cacheLog.markLimitReached()
            cacheLog.finish(true)
            tracker.trackLimitReached()
            tracker.finish(true)
        } else {
            cacheLog.finish(cachedCacheables().isNotEmpty())
            tracker.finish(cachedCacheables().isNotEmpty())
        }
        // The count passed on is cachedCount, not countCached.
        completion(cachedCount)
    }

    fun start() {
        BIDLog.d(
            logTag,
            "START Caching with Max Concurent: $maxConcurrent; Max Cached: $maxCached; Pending: $pending"
        )
        cacheNext()
    }

    /**
     * Stops the job and records it as a failed, cancelled session, and completion is never called.
     */
    fun cancel() {
        if (finished) return
        stop()
        tracker.trackCancelled()
        tracker.finish(false)
        cacheLog.cancel()
    }

    /**
     * Sets finished first in effect for all paths, and clears both lists so cacheNext has nothing
     * left. Loads already running still call back, but they exit at the finished check.
     */
    fun stop() {
        BIDLog.d(
            logTag,
            "STOP Caching with Pending: ${pending.size}; InProgress: ${inProgress.size}"
        )
        finished = true
        inProgress.clear()
        pending.clear()
    }

    companion object {

        /**
         * Returns true on the first ready ad and false for an empty array.
         */
        fun hasCachedAny(cacheables: Array<CacheableAd>): Boolean {
            for (cacheable in cacheables) {
                if (cacheable.isAdReady()) {
                    BIDLog.d("Cache", "hasCached: true")
                    return true
                }
            }
            BIDLog.d("Cache", "hasCached: false")
            return false
        }

        /**
         * Only the first network is checked, and an empty array gives false.
         */
        fun isTopCached(showable: Array<AdNetwork>): Boolean {
            if (showable.isEmpty()) {
                BIDLog.d("Cache", "isTopCached: false")
                return false
            } else {
                val value = showable[0].isAdReady()
                BIDLog.d("Cache", "isTopCached: $value")
                return value
            }
        }
    }
}
