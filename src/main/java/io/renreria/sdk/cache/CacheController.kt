/*
 * Keeps a mediator's ad adapters cached and retries on a backoff timer. start registers this
 * object as a waterfall and state listener, creates the timer and runs a first caching pass, and
 * stop undoes each of these. Each pass in cacheAds skips when the waterfall is empty or the top ad
 * is ready. Otherwise it replaces any running AdCacheSession with a new one, whose completion
 * callback stores the top ad and schedules the next timer firing. Waterfall changes and a "resume"
 * state run caching again, and "stop" cancels the timer.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BidCachingDelegate
import io.renreria.sdk.NetworkEventDispatcher
import io.renreria.sdk.StateListener
import io.renreria.sdk.mediation.AdMediator
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.mediation.WaterfallListener
import io.renreria.sdk.utils.BackoffTimer
import java.lang.ref.WeakReference

internal class CacheController(private val waterfall: AdMediator,
                      private val ownerId: String,
                      private val bidCachingDelegate: WeakReference<BidCachingDelegate>): WaterfallListener, StateListener {

    private val logTag = "${waterfall.format.name} CacheController"
    var retryTimer: BackoffTimer? = null
    private var cacheSession: AdCacheSession? = null
    private var topAd: AdNetwork? = null

    private fun onRetryTimerFired() {
        cacheAds()
    }

    fun start() {
        // The timer doubles as the started flag, so repeated start calls do nothing until stop
        // clears it.
        if (retryTimer == null) {
            retryTimer = BackoffTimer{ onRetryTimerFired() }
            //add waterfall listener
            waterfall.addListener(this)
            //add state listener
            NetworkEventDispatcher.addStateListener(this)
            //start caching NOW
            cacheAds()
        }
    }

    fun stop() {
        retryTimer?.cancelTimer()
        retryTimer = null
        //remove state listener
        NetworkEventDispatcher.removeStateListener(this)
        //remove waterfall listener
        waterfall.removeListener(this)
    }
    
    fun cacheAds() {
        //check if waterfall is empty
        if (waterfall.adapters.isEmpty()) {
            BIDLog.d(logTag,
                "[] - EMPTY waterfall. Skip caching. Will not retry")
            return
        }
        //chek if top ad already cached
        val currentTopAd = topAd ?: waterfall.adapters.firstOrNull()
        // Until a session has finished, topAd is null, so the first adapter's readiness decides.
        // After that, the ad reported by the last session decides.
        if ((topAd == null && currentTopAd?.isAdReady() == true) || (topAd != null && topAd?.isAdReady() == true)) {
            retryTimer?.scheduleNext(true)
            BIDLog.d(logTag,
                "[${waterfall.uid}] - TOP ready. IGNORE caching. Will retry cache in ${retryTimer?.backoffDelay} sec")
            return
        }
        //one concurrent request when an ad is already cached, otherwise two
        val allowedNumberOfConcurrentRequest = if (AdCacheSession.hasCached(waterfall.adapters.toTypedArray())) 1 else 2
        BIDLog.d(logTag,
            "[${waterfall.uid}] - START. Max Concurrent: $allowedNumberOfConcurrentRequest")
        //cancel any running loader
        cacheSession?.cancel()
        // The lambda's topAd parameter shadows the field, and onCachingFinished copies it into the
        // field.
        cacheSession = AdCacheSession(null, waterfall.format,
            ownerId, waterfall.adapters.toTypedArray(), bidCachingDelegate,
            allowedNumberOfConcurrentRequest, 1) { cachedCount: Int, topAd: AdNetwork? ->
            onCachingFinished(cachedCount, topAd)
        }
    }

    private fun onCachingFinished(cachedCount: Int, topAd: AdNetwork?) {
        this.topAd = topAd
        //true if the top ad is ready, otherwise the readiness of the first waterfall (non-bidding) network;
        //false for an empty waterfall
        val shouldRetryCache =
            if (waterfall.adapters.isNotEmpty() && (topAd == null || !topAd.isAdReady())) {
                // For example, with adapters [bidding A, non-bidding B that is ready] and no ready
                // top ad, this yields true. If every adapter is bidding, it yields false.
                waterfall.adapters.firstOrNull { it.isBidding() == false }?.isAdReady() ?: false
            } else waterfall.adapters.isNotEmpty()

        // The var is copied into a local so that the null check smart-casts it.
        val retryTimerInstance = retryTimer
        val isTestModeMaxCacheNeeded = BIDConfiguration.isTestModeMaxCacheNeeded()

        // In test max-cache mode nothing is rescheduled, so caching runs again only on a waterfall
        // change or a resume.
        if (!isTestModeMaxCacheNeeded && retryTimerInstance != null) {
            retryTimerInstance.scheduleNext(shouldRetryCache)
        }

        BIDLog.d(logTag, "FINISH caching with cached count: $cachedCount. " +
                "Will ${if (retryTimer == null) "not" else ""} retry cache in ${retryTimer?.backoffDelay} sec")
    }

    override fun onWaterfallChanged(mediator: AdMediator) {
        cacheAds()
    }

    /**
     * Other state strings are ignored. "stop" keeps the timer object, so start stays a no-op and
     * only "resume" restarts caching.
     */
    override fun stateChanged(state: String) {
        when (state) {
            "stop" -> {
                //cancel retry timer
                retryTimer?.cancelTimer()
            }
            "resume" -> {
                cacheAds()
            }
        }
    }
}
