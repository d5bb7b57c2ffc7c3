/*
 * Runs one caching session for an ad format: the waterfall's non-bidding networks load their ads
 * in the given order, with a cap on concurrent loads and on cached ads, while bidding networks
 * request bids and load ads beside them. Construction starts the session at once. cacheNext takes
 * networks off the pending list into inProgress, and each load callback or bid outcome calls it
 * again, until nothing is pending, loading or bidding. finish then holds the auction between the
 * best ready waterfall ad and the bidders, reports to the logs and tracker, and calls completion
 * once. cancel stops the session instead, without calling completion.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BidCachingDelegate
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.logs.SessionLogs
import io.renreria.sdk.mediation.AdMediator
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol
import io.renreria.sdk.utils.Timer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference
import java.util.UUID

class AdCacheSession(val listener: CacheListener?,
                     val adFormat: AdFormat,
                     val tag: String?,
                     val cacheables: Array<AdNetwork>,
                     val bidCachingDelegate: WeakReference<BidCachingDelegate>,
                     val maxConcurrent: Int,
                     val maxCached: Int,
                     val completion: (loadedCount: Int, winningNetwork: AdNetwork?) -> Unit) {

    /**
     * Random per session; copied into every AdInfo and used to build the log tag, logs and
     * tracker.
     */
    val loadSessionId = UUID.randomUUID().toString()
    var loadedCount: Int = 0 //Count of loaded ads
    var maxCacheReached: Boolean = false
    var stopped: Boolean = false
    // Bidders whose bid or bidded load is still outstanding; the session is idle once none is.
    private val bidding: MutableSet<AdNetwork> = mutableSetOf()
    private val idle: Boolean get() = bidding.isEmpty()
    /**
     * Null until a bidded load ends; holds only the most recent bidder's outcome. cacheNext counts
     * a success as one more cached ad.
     */
    private var lastLoadSucceeded: Boolean? = null
    /**
     * Set only in finish, when a bidder beats the best waterfall ad; passed to completion.
     */
    private var winningCacheable: AdNetwork? = null
    private val waterfallId: String

    private val tagSuffix = tag?.let { ":$tag" } ?: ""
    /**
     * Waterfall networks whose load has started but whose callback has not yet run.
     */
    private var inProgress: MutableList<AdNetwork> = arrayListOf()
    /**
     * Non-bidding networks in the given order that have not been started, skipped or dropped yet.
     */
    private val pending: MutableList<AdNetwork>
    private val logTag: String

    private val cacheLog: SessionLogs

    /**
     * Passed to every bid request and ad load in this session.
     */
    val timeout: Double = 15.0

    /**
     * Built on first use from the waterfall's non-bidding networks, as the cache log is.
     */
    private val tracker: AnalyticsTracker by lazy {
        AnalyticsTracker.loadFactory.create(this.loadSessionId, AdMediator.IdBuilder.networkIds(cacheables.filter { it.isBidding() == false }.toTypedArray()), this.waterfallId, this.adFormat.slug())
    }

    /**
     * waterfallId must be set before logTag and cacheLog are built from it. startCaching runs
     * inside the constructor, so with no networks to load or bid, finish and completion run before
     * the constructor returns.
     */
    init {
        waterfallId = AdMediator.IdBuilder.waterfallId(cacheables)
        pending = cacheables.filter { it.isBidding() == false }.toMutableList()

        logTag = this.adFormat.name + tagSuffix + " Cache[" + this.loadSessionId.take(3) + ":${this.waterfallId}]"

        cacheLog = SessionLogs(this.loadSessionId, AdMediator.IdBuilder.networkIds(pending.toTypedArray()), this.waterfallId, "")

        BIDLog.d(this.logTag, "CREATED with Cacheables Count: ${cacheables.size}; maxCC: $maxConcurrent; maxC: $maxCached")
        this.startCaching()
    }

    //--------------------------------------------------------------------------------------------
    companion object {
        /**
         * True as soon as any given network reports a ready ad; the list is checked in order and
         * the scan stops at the first hit.
         */
        fun hasCached(cacheables: Array<AdNetwork>): Boolean {
            cacheables.forEach {
                if (it.isAdReady()) {
                    BIDLog.d("Cache", "hasCached: true")
                    return true
                }
            }
            BIDLog.d("Cache", "hasCached: false")
            return false
        }

        /**
         * A bidder is priced by its bid, any other network by price(); null gives 0.0. For
         * example, a bidder with bid 3.0 yields 3.0 even if price() differs.
         */
        private fun priceOf(c: AdNetwork?): Double {
            return when {
                c?.isBidding() == true -> c.bid()?.price ?: 0.0
                else -> c?.price() ?: 0.0
            }
        }

        private fun nameOf(c: AdNetwork?): String {
            return c?.name() ?: ""
        }
    }

    //--------------------------------------------------------------------------------------------
    private fun cacheNext() {
        // All outstanding bidders together take one concurrency slot, and a successful bidded load
        // counts as one cached ad.
        val isCaching = !idle
        val isCached = lastLoadSucceeded == true

        if (stopped) {
            BIDLog.d(logTag, "IGNORE next cacheable. Caching is not active")
            return
        }

        // Example: maxConcurrent 2, one waterfall load running and a bidder outstanding gives 1 +
        // 1 >= 2, so nothing starts. This early return also skips the finish check below.
        if (inProgress.size + (if (isCaching) 1 else 0) >= maxConcurrent) {
            BIDLog.d(logTag, "IGNORE next cacheable. Max Concurent Caching Limit reached")
            return
        }

        // Example: maxCached 1, loadedCount 0 and the last bidded load succeeded gives 0 + 1 >= 1,
        // so the rest of the waterfall is dropped and the session is marked as having reached its
        // limit.
        if (loadedCount + (if (isCached) 1 else 0) >= maxCached && pending.size > 0) {
            maxCacheReached = true
            BIDLog.d(logTag, "IGNORE next cacheable. Max Cached Limit reached")
            pending.clear()
        } else {
            val endReached = pending.size == 1

            val cacheable: AdNetwork? = if (pending.isNotEmpty()) pending[0] else null
            cacheable?.also {
                pending.remove(cacheable)
                var index = cacheables.indexOf(cacheable) + 1

                // A network that already holds a ready ad ends the waterfall: every network after
                // it is dropped.
                if (cacheable.isAdReady()) {
                    BIDLog.d(logTag, "__[$index] /${cacheable.networkId()}.${cacheable.name()}/__ IGNORE. Previously cached ad found.")
                    pending.clear()
                } else if (cacheable.cachePolicy() == CachePolicy.LoadAdDontCache) {
                    cacheLog.onSkipNetwork(cacheable.networkId(), SkipReason.NotCacheable)
                    tracker.skip(cacheable.networkId())
                    BIDLog.d(logTag, "__[$index] /${cacheable.networkId()}.${cacheable.name()}/__ SKIPED. Ad not cacheable")
                    listener?.onCacheSkipped(this, cacheable)
                } else {
                    BIDLog.d(logTag, "__[$index] /${cacheable.networkId()}.${cacheable.name()}/__ START")
                    // The slot is taken before loadAd, so a callback that runs at once can remove
                    // it again.
                    inProgress.add(cacheable)

                    val networkId = cacheable.networkId()
                    val event = tracker.startLoadEvent(networkId)
                    val log = cacheLog.onNetworkStartLoadingAd(networkId)
                    val adInfo = AdInfo(adFormat)
                    adInfo.loadSessionId = this.loadSessionId
                    adInfo.waterfallId = this.waterfallId
                    adInfo.networkId = networkId

                    cacheable.loadAd(
                            timeout,
                            null,
                            bidCachingDelegate.get()?.activity,
                            null,
                            adInfo,
                            { ad, adTag, err ->
                                if (!stopped) {
                                    adInfo.adTag = adTag
                                    adInfo.ad = ad
                                    val trackingParams = (ad as? BIDRevenueAdapterProtocol)?.trackingParams()
                                    trackingParams?.let {
                                        event.addParams(it)
                                    }
                                    log.finish(err)
                                    tracker.trackLoadResult(event, err)

                                    bidCachingDelegate.get()?.finishCaching(adInfo, err)

                                    index = cacheables.indexOf(cacheable) + 1
                                    if (err != null)
                                        BIDLog.d(logTag, "__[$index] /${cacheable.networkId()}.${cacheable.name()}/__ Did FAILED to load ad with error: ${err.message}")
                                    else {
                                        BIDLog.d(logTag, "__[$index] /${cacheable.networkId()}.${cacheable.name()}/__ Did load ad")
                                        // Only waterfall loads are counted here; bidded loads are
                                        // tracked through lastLoadSucceeded.
                                        loadedCount += 1
                                    }

                                    // Frees the concurrency slot before cacheNext runs again.
                                    inProgress.remove(cacheable)

                                    index = cacheables.indexOf(cacheable) + 1
                                    BIDLog.d(logTag, "__[$index] /${cacheable.networkId()}.${cacheable.name()}/__ END")

                                    if (!stopped) {
                                        // The listener and the next cacheNext are posted through
                                        // dispatch_main, so the pending list is refilled only
                                        // after the listener has seen the result.
                                        dispatch_main {
                                            if (err != null)
                                                listener?.onCacheFailed(this, adInfo, cacheable, err)
                                            else
                                                listener?.onCacheLoaded(this, adInfo, cacheable)

                                            this.cacheNext()
                                        }
                                    }
                                }
                            })
                }
            }

            if (endReached)
                BIDLog.d(logTag, "END Queue Reached. No more cacheables left to cache")
        }

        // Recurses to fill any remaining slots; it stops when the concurrency check returns or
        // nothing is pending. The session ends only when nothing is pending, loading or bidding.
        if (pending.isNotEmpty()) {
            this.cacheNext()
        } else {
            if (inProgress.isEmpty() && idle)
                finish()
        }
    }

    /**
     * Called at most once, because stop sets stopped before anything else runs.
     */
    private fun finish() {

        if (stopped) {
            BIDLog.d(logTag, "IGNORE finish caching. Caching is already finished")
            return
        }

        this.stop()

        val readyCacheables = cacheables.filter {
            it.isAdReady()
        }

        val biddingAds = readyCacheables.filter {
            it.isBidding() == true
        }

        // Only ready waterfall ads take part in the auction; the highest price() wins.
        val bestWaterfallAd = (readyCacheables - biddingAds).maxByOrNull {
            it.price()
        }

        val bestBidder = biddingAds.maxByOrNull {
            priceOf(it)
        }

        val secondBidder = biddingAds.filter {
            bestBidder != it
        }.maxByOrNull {
            priceOf(it)
        }

        bestBidder?.also {
            // Here won means the waterfall won, and ties go to the waterfall. Example: waterfall
            // 2.0 and bidders 3.0 and 1.5 gives won false, so the 3.0 bidder gets onWin(1.5) and
            // the 1.5 bidder gets onLose(3.0, ..., 1.5, ...) and is destroyed. With a waterfall
            // price of 4.0, both bidders lose and are destroyed.
            val won = priceOf(bestWaterfallAd) >= priceOf(bestBidder)

            for (c in biddingAds) {
                if (won || c != bestBidder) {
                    val winner = if (won) bestWaterfallAd else bestBidder
                    c.bid()?.onLose(priceOf(winner), nameOf(winner), c.bid()?.price ?: 0.0, nameOf(c))
                    c.destroy()
                } else {
                    winningCacheable = c
                    c.bid()?.onWin(priceOf(secondBidder), nameOf(secondBidder))
                }
            }
        }

        BIDLog.d(logTag, "END Caching. Number of Cached: ${cachedCount()}")

        // When the cached limit was reached, the session reports success whatever is ready;
        // otherwise success means at least one network, bidders included, still holds a ready ad.
        if (maxCacheReached) {
            cacheLog.onSkipAll()
            cacheLog.onFinishSessionWithSuccess(true)

            tracker.clear()
            tracker.setSucceeded(true)
        } else {
            cacheLog.onFinishSessionWithSuccess(collectCached.isNotEmpty())
            tracker.setSucceeded(collectCached.isNotEmpty())

        }

        // loadedCount counts waterfall loads only; winningCacheable is null unless a bidder won.
        completion(loadedCount, winningCacheable)
    }

    private fun startCaching() {
        BIDLog.d(logTag, "START Caching with Max Concurent: $maxConcurrent; Max Cached: $maxCached; Pending: $pending")

        for (c in cacheables) {
            // Each bidder stays in bidding until its bid fails or its bidded load ends, and the
            // session cannot finish before then.
            if (c.isBidding() == true) {
                bidding.add(c)

                var bidTimer: Timer? = null
                // The callback cancels the timer returned by requestBid once a response arrives.
                bidTimer = c.requestBid(timeout) { bid, err ->
                    bidTimer?.cancel()
                    bidTimer = null

                    if (!stopped) {
                        if (err != null || bid == null) {
                            BIDLog.d(logTag, "__[iab] /${c.networkId()}.${c.name()}/__ Did FAILED to bid ad with error: ${err?.localizedMessage ?: "response bid is null"}")
                            bidding.remove(c)
                            // A failed or empty bid frees the bidder, and cacheNext may then
                            // finish the session if it was the last pending work.
                            this.cacheNext()
                        } else {
                            val adInfo = AdInfo(this.adFormat).apply { loadSessionId = this@AdCacheSession.loadSessionId; waterfallId = this@AdCacheSession.waterfallId; networkId = c.networkId() }
                            // The bid is handed to loadAd. The bidder leaves bidding only when
                            // this load ends, and its outcome feeds the maxCached check.
                            c.loadAd(timeout, null, bidCachingDelegate.get()?.activity, bid, adInfo) { _, _, error ->
                                if (!stopped) {
                                    bidding.remove(c)

                                    if (error != null)
                                        BIDLog.d(logTag, "__[iab] /${c.networkId()}.${c.name()}/__ Did FAILED to load bidded ad with error: ${error.localizedMessage}")

                                    lastLoadSucceeded = error == null

                                    this.cacheNext()
                                }
                            }
                        }
                    }
                }
            }
        }

        // The waterfall starts at once, in parallel with the bid requests made above.
        this.cacheNext()
    }

    /**
     * Repeat calls do nothing. Later load and bid callbacks are ignored, and completion is not
     * called.
     */
    fun cancel() {
        if (stopped)
            return

        this.stop()

        tracker.finish()
        tracker.setSucceeded(false)

        cacheLog.onCancel()
    }

    /**
     * Clearing both lists and setting stopped means later cacheNext calls return at once and load
     * callbacks do nothing.
     */
    private fun stop() {
        BIDLog.d(logTag, "STOP Caching with Pending: ${pending.size}; InProgress: ${inProgress.size}")
        stopped = true
        inProgress.clear()
        pending.clear()
    }

    /**
     * Looks only at the first network in the given order, whether or not it bids.
     */
    val isTopCached: Boolean
        get() {
            if (cacheables.isEmpty()) {
                BIDLog.d(logTag, "isTopCached: false")
                return false
            }

            val result = cacheables[0].isAdReady()
            BIDLog.d(logTag, "isTopCached: $result")
            return result
        }

    /**
     * Rebuilt from the networks' live state on every access, in the given order.
     */
    private val collectCached: ArrayList<AdNetwork>
        get() {
            val result = arrayListOf<AdNetwork>()

            for (c in cacheables) {
                if (c.isAdReady())
                    result.add(c)
            }

            BIDLog.d(logTag, "cachedCachabels Count: ${result.size}")
            return result
        }

    private fun cachedCount(): Int {
        BIDLog.d(logTag, "cachedCount Count: ${collectCached.size}")
        return collectCached.size
    }
}
