/*
 * Keeps a mediation waterfall's cache filled by running bidding and then a CacheJob, triggered by
 * a countdown timer, waterfall changes and app state changes. start() builds the timer, registers
 * this object as a listener and caches once; stop() undoes all of that. Each cacheWaterfall() run
 * skips work when the top network is already cached; otherwise it cancels the current job and
 * replaces it with one built from the bidding winner.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BidCachingDelegate
import io.renreria.sdk.ControlRegistry
import io.renreria.sdk.StateListener
import io.renreria.sdk.bid.BidCoordinator
import io.renreria.sdk.mediation.MediationNetworks
import io.renreria.sdk.mediation.WaterfallListener
import io.renreria.sdk.utils.CountdownTimer
import java.lang.ref.WeakReference

class CacheController(
    private val waterfall: MediationNetworks,
    private val ownerId: String,
    private val bidCachingDelegate: WeakReference<BidCachingDelegate>
) : WaterfallListener, StateListener {

    private val logTag = "${waterfall.format.name} CacheController"
    /**
     * Non-null only between start() and stop(); start() uses it to avoid starting twice.
     */
    var timer: CountdownTimer? = null
    private var job: CacheJob? = null

    // Ignore due same caching is already in progress
    fun start() {
        if (timer == null) {
            timer = CountdownTimer({
                cacheWaterfall()
            })
            waterfall.addWaterfallListener(this)
            ControlRegistry.instance.addStateListener(this)
            cacheWaterfall()
        }
    }

    fun stop() {
        timer?.stop()
        timer = null
        ControlRegistry.instance.removeStateListener(this)
        waterfall.removeWaterfallListener(this)
    }

    fun cacheWaterfall() {
        // An empty waterfall returns without touching the timer, so no retry is scheduled here.
        if (waterfall.networks.isEmpty()) {
            BIDLog.d(logTag, "[] - EMPTY waterfall. Skip caching. Will not retry")
            return
        }

        val sortedWF = MediationNetworks.NetworkNames.sortedNetworks(waterfall.networks).toTypedArray()
        if (CacheJob.isTopCached(sortedWF)) {
            timer?.resume()
            BIDLog.d(logTag, "[${waterfall.id}] - TOP ready. IGNORE caching. Will retry cache in ${timer?.remaining()} sec")
            return
        }

        // Top not cached - use bidding to pick best
        val maxConcurrentJobs = if (CacheJob.hasCachedAny(waterfall.networks.toTypedArray())) 1 else 2

        // The concurrency limit is 1 when some network is already cached and 2 when none are.
        BIDLog.d(logTag, "[${waterfall.id}] - START. Max Concurrent: $maxConcurrentJobs")
        //          Cancel previous if still in progress
        job?.cancel()

        // The job field is replaced only when bidding calls back, so the cancelled job stays
        // referenced until then.
        BidCoordinator().runBidding(waterfall.networks, waterfall.format, { sortedWF, winnerBid ->
            this.job = CacheJob(null, waterfall.format, ownerId, sortedWF, winnerBid, bidCachingDelegate, maxConcurrentJobs, 1) { cachedCount ->
                val isNeedRetry = waterfall.networks.isNotEmpty() && CacheJob.isTopCached(sortedWF)
                // Debug builds leave the timer's retry setting unchanged.
                if (!BIDConfiguration.isDebug()) timer?.setRetry(isNeedRetry)
                val retryMsg = if (timer != null) "" else "not"
                BIDLog.d(logTag, "FINISH caching with cached count: ${cachedCount}. Will $retryMsg retry cache in ${timer?.remaining()} sec")
            }
        })
    }

    /// WaterfallListener
    override fun onWaterfallChanged(wf: MediationNetworks) {
        cacheWaterfall()
    }

    /// StateListener
    override fun onStateChanged(state: String) {
        // Any state other than "stop" or "resume" is ignored.
        if (state == "stop") {
            timer?.stop()
        } else if (state == "resume") {
            timer?.resume()
        }
    }
}
