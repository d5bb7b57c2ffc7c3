/*
 * Wraps one ad network's interstitial or rewarded ads behind the AdNetwork interface, and create
 * hands out one shared adapter per format and key. Each loadAd call gets its own AdSession: the
 * network SDK is initialised first with its result posted to the main thread, then the session's
 * new ad is loaded while a TimeoutTask races the whole sequence. Whichever of init result, load
 * result or timeout wins clears the session field the others check, so later arrivals return
 * early. Bidding follows the same init-then-act pattern and hands off to the registered fullscreen
 * bidder. Showing moves currentAd into shownAd, and clearReferences empties either slot when given
 * the ad it holds.
 */
package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.AdapterDelegateFactory
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BidMethodRegistry
import io.renreria.sdk.RenreriaErrors
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.PrebidBidRequester
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.utils.CancelTask
import io.renreria.sdk.utils.TimeoutTask
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

/**
 * Built through create, which reuses instances, so constructing one directly bypasses the shared
 * cache.
 */
class FullscreenAdapter(val uid: Int, val rewarded: Boolean, val adapterName: String?, val adTag: String?, val initSdk: ((Boolean, Error?) -> Unit) -> CancelTask, val slug: String?, val price: Double?, val bidParamOne: String?, val bidParamTwo: String?, val inAppBiddingEnabled: Boolean?, val delegateFactory: AdapterDelegateFactory): AdNetwork, AdReferenceHolder {

    val logTag: String = if (rewarded) "Reward SmartAdapter" else "Full SmartAdapter"

    companion object {

        /**
         * Separate maps keep rewarded and non-rewarded adapters apart; nothing in this class
         * removes entries.
         */
        private var rewardedCache: MutableMap<String, FullscreenAdapter> = mutableMapOf()
        private var fullscreenCache: MutableMap<String, FullscreenAdapter> = mutableMapOf()

        fun create(uid: Int, rewarded: Boolean, adapterName: String?, adTag: String?, initSdk: ((Boolean, Error?) -> Unit) -> CancelTask, slug: String?, price: Double?, bidParamOne: String?, bidParamTwo: String?, inAppBiddingEnabled: Boolean?): FullscreenAdapter {
            val logTag = if (rewarded) "Reward SmartAdapter" else "Full SmartAdapter"
            val cache = if (rewarded) rewardedCache else fullscreenCache
            // For example, uid 5, adTag "x" and inAppBiddingEnabled true give "5,x,true", and null
            // values appear as "null".
            val key = "$uid,$adTag,$inAppBiddingEnabled"
            // A hit returns the existing adapter even when name, slug, price or bid params differ
            // from this call's arguments.
            cache[key]?.let { return it }

            // Unknown uids throw rather than return, and nothing is cached for them.
            val delegateFactory: AdapterDelegateFactory = AdapterDelegateFactory.forAdapterId(uid) ?: run {
                BIDLog.d(logTag,"ERROR creating interstitial adapter. Adapter SDK not found for UID: $uid")
                throw RenreriaErrors.unknownNetworkIdException
            }
            val adapter = FullscreenAdapter(
                uid = uid,
                rewarded = rewarded,
                adapterName = adapterName,
                adTag = adTag,
                initSdk = initSdk,
                slug = slug,
                price = price,
                bidParamOne = bidParamOne,
                bidParamTwo = bidParamTwo,
                inAppBiddingEnabled = inAppBiddingEnabled,
                delegateFactory = delegateFactory
            )
            cache[key] = adapter
            return adapter
        }
    }

    /**
     * Starts as a plain FullscreenAd and is replaced by each session's built ad once its SDK init
     * succeeds.
     */
    var currentAd: FullscreenAd? = FullscreenAd()
    
    var shownAd: FullscreenAd? = null

    /**
     * Holds only the latest session; it is read just by isNotLoading to see a pending init.
     */
    private var loadSession: AdSession? = null

    private fun buildAd(): FullscreenAd? {
        val ad = FullscreenAd()
        // A null delegate from the factory makes buildAd return null, leaving the session without
        // an ad.
        ad.attachDelegate(delegateFactory.createFullscreenDelegate(ad, adTag, rewarded, price) ?: return null)
        ad.updatePrice(price)
        ad.attachOwner(this)
        return ad
    }

    /**
     * currentAd is set before loading so isNotLoading sees the new ad's loading state; with a null
     * ad nothing loads and completion is never called.
     */
    fun startLoading(ad: FullscreenAd?, weakActivityRef: WeakReference<Activity>?, bid: RenreriaBid?, completion: (Any?, String?, Error?) -> Unit) {
        currentAd = ad
        ad?.load(weakActivityRef, bid) { loadedAd, error ->
            completion(loadedAd, adTag, error)
        }
    }

    /**
     * Comparison happens now but clearing is deferred to the main thread.
     */
    override fun clearReferences(ad: Any) {
        if (currentAd == ad) {
            dispatch_main { currentAd = null }
        }
        if (shownAd == ad) {
            dispatch_main { shownAd = null }
        }
    }
    
    override fun loadAd(timeout: Double, rootVC: Any?, weakActivityRef: WeakReference<Activity>?, bid: RenreriaBid?, adEvent: AdInfo?, completion: (Any?, String?, Error?) -> Unit) {
        // Only one load runs at a time, judged by a pending SDK init and the loading state of
        // currentAd.
        if (!isNotLoading()) {
            BIDLog.d(logTag, "IGNORE load Interstitial ad. Another ad is already loading")
            return completion(null, adTag, RenreriaErrors.ignoreFullscreenLoadError)
        }
        // Building the session also builds its ad, so adEvent and the ad can be linked before init
        // starts.
        val session = AdSession(this)
        loadSession = session
        adEvent?.adTag = adTag
        adEvent?.ad = session.ad
        session.ad?.attachAdInfo(adEvent)
        // The returned task doubles as the "init pending" marker checked by onLoadResult and
        // isNotLoading.
        session.cancelTask = initSdk { initOk, error ->
            dispatch_main { onLoadResult(session, completion, weakActivityRef, bid, initOk, error) }
        }
        // Set after initSdk returns; the posted init result runs later, so it already sees this
        // timer.
        session.timeoutTask = TimeoutTask(timeout) { task ->
            onLoadTimeout(session, completion, task)
        }
    }

    private fun onLoadResult(session: AdSession, completion: (Any?, String?, Error?) -> Unit, weakActivityRef: WeakReference<Activity>?, bid: RenreriaBid?, initOk: Boolean, error: Error?) {
        // The init task is cleared once the load has timed out
        if (session.cancelTask == null) {
            return
        }
        // Clearing this marks init as done, so a later timeout cannot cancel it and isNotLoading
        // now depends on the ad.
        session.cancelTask = null
        if (!initOk) {
            session.timeoutTask?.cancel()
            session.timeoutTask = null
            completion(session.ad, adTag, error)
            return
        }
        // Only Error is caught here; the timer is stopped so it cannot report a second result.
        try {
            startLoading(session.ad, weakActivityRef, bid) { _, loadedAdTag, loadError ->
                onAdLoaded(session, completion, loadedAdTag, loadError)
            }
        } catch (startError: Error) {
            session.timeoutTask?.cancel()
            session.timeoutTask = null
            completion(session.ad, adTag, startError)
            return
        }
        // Tells onLoadTimeout that a load is in flight and must be cancelled.
        session.loading = true
    }

    private fun onAdLoaded(session: AdSession, completion: (Any?, String?, Error?) -> Unit, loadedAdTag: String?, error: Error?) {
        session.loading = false
        // The ad is dropped from the session once the load has timed out
        if (session.ad == null) {
            return
        }
        // Stopping the timer keeps onLoadTimeout from reporting after the load result has been
        // delivered.
        session.timeoutTask?.cancel()
        session.timeoutTask = null
        if (error != null) {
            completion(session.ad, loadedAdTag, error)
            return
        }
        completion(session.ad, loadedAdTag, null)
    }

    private fun onLoadTimeout(session: AdSession, completion: (Any?, String?, Error?) -> Unit, task: TimeoutTask) {
        // A null timer means init failure or load result already completed the caller.
        if (session.timeoutTask == null) {
            return
        }
        // Clearing cancelTask also makes a late init result return early in onLoadResult.
        session.cancelTask?.cancel()
        session.cancelTask = null
        if (session.loading) {
            releaseAd(session.ad)
        }
        val ad = session.ad
        // Dropping the ad makes a late load result return early in onAdLoaded.
        session.ad = null
        // An ad that became ready just as the timer fired is still reported as success; a null ad,
        // for example from a failed buildAd, gets timeoutError.
        if (ad != null && ad.isReady()) {
            completion(ad, adTag, null)
            return
        }
        BIDLog.d(logTag, "FAILED to load fullscreen ad with timeout")
        completion(ad, adTag, RenreriaErrors.timeoutError)
    }
    
    override fun requestBid(timeout: Double, bidCompletion: (RenreriaBid?, Error?) -> Unit): TimeoutTask? {
        // The timer reports timeoutError on its own; the returned task lets the caller cancel it.
        val timeoutTask = TimeoutTask(timeout) { task ->
            onBidTimeout(bidCompletion, task)
        }
        var loadTask: CancelTask? = null
        // The result is handled on a later main-thread turn, so loadTask is set even when initSdk
        // calls back before returning.
        loadTask = initSdk { initOk, error ->
            dispatch_main { onBidInitResult(loadTask, bidCompletion, initOk, error) }
        }
        // The caller receives the timer, not the init task.
        return timeoutTask
    }

    private fun onBidTimeout(bidCompletion: (RenreriaBid?, Error?) -> Unit, task: TimeoutTask) {
        bidCompletion(null, RenreriaErrors.timeoutError)
    }

    private fun onBidInitResult(loadTask: CancelTask?, bidCompletion: (RenreriaBid?, Error?) -> Unit, initOk: Boolean, error: Error?) {
        if (loadTask == null) {
            return
        }
        if (!initOk) {
            bidCompletion(null, error)
            return
        }
        // Clears any bid previously stored on currentAd before a new one is requested.
        currentAd?.updateBid(null)
        val bidMethods = BidMethodRegistry.forAdapterId(uid)
        if (adTag != null && BIDConfiguration.appContext != null) {
            val format = if (rewarded) AdFormat.rewarded else AdFormat.interstitial
            val requester = PrebidBidRequester(uid)
            // If no bidder is registered for uid, the safe calls invoke nothing and bidCompletion
            // is not called here.
            bidMethods?.fullscreenBidder?.invoke(BIDConfiguration.appContext!!, requester, adTag, bidParamOne, bidParamTwo, format, bidCompletion)
        } else {
            // Reached when adTag or the app context is null.
            bidCompletion(null, Error("$adapterName The bidding error is missing adtag or format."))
        }
    }
    
    fun releaseAd(ad: FullscreenAd?) {
        // Used on timeout to stop a load still in progress.
        ad?.cancelLoading()
    }
    
    override fun isAdReady(): Boolean {
        return currentAd?.isReady() ?: false
    }
    
    override fun destroy() {
        currentAd?.destroy()
    }
    
    override fun isShowing(): Boolean {
        return currentAd?.isShowing() ?: false
    }
    
    override fun showAd(rootVC: Any?, weakActivityRef: WeakReference<Activity>?, adEvent: AdInfo?, completion: ((Any?, Boolean?, Error?) -> Unit)?) {
        if (isAdReady()) {
            // currentAd is emptied so the next loadAd builds a fresh ad while this one shows.
            shownAd = currentAd
            currentAd = null
            try {
                shownAd?.show(rootVC, weakActivityRef?.get(), adEvent, completion)
            } catch (error: Error) {
                BIDLog.d(logTag, "show failed to start. $error")
                // The shown slot is cleared before rethrowing, so isShowing and clearReferences no
                // longer see this ad.
                shownAd = null
                throw error
            }
        } else {
            BIDLog.d(logTag, "show failed. not ready")
            throw RenreriaErrors.adNotReadyError
        }
    }

    override fun getCachePolicy(): CachePolicy {
        // Fixed for this adapter regardless of format or state.
        return CachePolicy.UseCacheAdDontLoad
    }
    
    override fun getAdapterId(): Int = uid
    
    override fun name(): String {
        return adapterName ?: "Unnamed"
    }
    
    override fun slug(): String {
        return slug ?: "No slug"
    }
    
    override fun getAdTagString(): String? {
        return adTag
    }
    
    override fun getFormat(): AdFormat {
        return if (rewarded) AdFormat.rewarded else AdFormat.interstitial
    }

    override fun getPriceValue(): Double {
        // A null price counts as 0.0.
        return price ?: 0.0
    }
    
    override fun getBid(): RenreriaBid? {
        return currentAd?.currentBid()
    }

    private fun isNotLoading(): Boolean {
        // A load waiting for SDK init counts as loading; a null currentAd does not.
        return loadSession?.cancelTask == null && !(currentAd?.isLoading() ?: false)
    }

    override fun isInAppBiddingEnabled(): Boolean? {
        // A null setting is logged as an error and passed on as null.
        if (inAppBiddingEnabled != null) {
            return inAppBiddingEnabled
        } else {
            BIDLog.e(logTag, "For the current adTag:$adTag the in-app bidding format could not be determined. It will be skipped.")
            return null
        }
    }

    fun getTrackingParams(): Map<String, Any>? {
        return currentAd?.trackingParams()
    }

    /**
     * One session per loadAd call; its fields record which of init, load and timeout has already
     * acted.
     */
    private class AdSession(adapter: FullscreenAdapter) {
        var timeoutTask: TimeoutTask? = null
        var cancelTask: CancelTask? = null
        var loading = false
        /**
         * Null when the delegate factory returns none; the load then can only end by timeout.
         */
        var ad: FullscreenAd? = adapter.buildAd()
    }
}
