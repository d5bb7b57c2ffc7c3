package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.BIDLog
import io.renreria.sdk.Errors
import io.renreria.sdk.IFullscreenDelegate
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.Showable
import io.renreria.sdk.utils.dispatch_main
import io.renreria.sdk.utils.Lambda
import io.renreria.sdk.utils.Timer
import java.lang.ref.WeakReference

class SmartFullAdapter(val uid: Int, private val isRewarded: Boolean, val name: String?, val adTag: String?, val networkSDK: Any?, val initSDK: ((Boolean, Error?)->Unit)->Lambda, val slug: String?, private val adapterDelegateFactory: NetworkSdkFactory, private val activityForLoadAd: ()->Activity): IDiscardDelegate, Showable {

    companion object {

        /**
         * One cache per format, keyed by uid, so a rewarded and an interstitial adapter with the
         * same uid are separate instances.
         */
        private var alreadyCreatedRewardedAdapters = mutableMapOf<Int, SmartFullAdapter>()
        private var alreadyCreatedInterstitialAdapters = mutableMapOf<Int, SmartFullAdapter>()

        fun create(uid: Int,
                   isRewarded: Boolean,
                   name: String?,
                   adTag: String?,
                   networkSDK: Any?,
                   initSDK: ((Boolean, Error?)->Unit)->Lambda,
                   slug: String?,
                   activityForLoadAd: ()->Activity): SmartFullAdapter {

            val TAG = if (isRewarded) "Reward SmartAdapter"  else "Full SmartAdapter"
            val formatName = if (isRewarded) "Reward" else "Full"
            // A null adTag is accepted only for the AppLovin uid; any other uid fails here before
            // the cache is consulted.
            if (adTag == null) {
                // check whether is it AppLovin adapter and if it is then just continue here
                if (uid != NetworkSdkFactory.APPLOVIN_ADAPTER_UID) {
                    BIDLog.d(TAG, "ERROR creating $formatName adapter. adTag cannot be null " + uid)
                    throw Errors.adTagIsNull
                }
            }

            // get reference to appropriate dictionary
            val alreadyCreatedAdapters = if (isRewarded) alreadyCreatedRewardedAdapters  else alreadyCreatedInterstitialAdapters;

            // ensure no other existing adapter
            var adapter = alreadyCreatedAdapters[uid]
            // A cached adapter is returned as is, so name, adTag, networkSDK and the other
            // arguments of a repeated call are not applied.
            if (adapter != null) {
                // return already created adapter
                return adapter
            }

            // assert adapter id is associated with valid network
            val adapterDelegateFactory = NetworkSdkFactory.create(uid)
            if (adapterDelegateFactory == null) {
                BIDLog.d(TAG, "ERROR creating interstitial adapter. Adapter SDK not found for UID: " + uid)
                throw Errors.unknownNetworkId
            }

            // create the adapter
            adapter = SmartFullAdapter(uid, isRewarded, name, adTag, networkSDK, initSDK, slug, adapterDelegateFactory, activityForLoadAd)
            // Only created adapters are cached, so a uid with no factory throws again on every
            // call.
            alreadyCreatedAdapters[uid] = adapter
            return adapter;

        }
    }

    // utils
    val TAG: String

    // vars
    var ad: FullscreenAdapter? = null
    var displayedAd: FullscreenAdapter? = null

    init {
        TAG = if (isRewarded) "Reward SmartAdapter"  else "Full SmartAdapter"
        // Starts as an empty adapter that is not loading, so the first load is allowed.
        ad = FullscreenAdapter()
    }

    //===========================
    // IDiscardDelegate
    //===========================

    override fun discardDelayed(target: Any) {
        // the reason we check for correctness is that anything could happen during the
        // delay before discarding, and we don't really want to discard the wrong ad
        if (ad == target) {
            // Clearing is posted to the main thread, so the field is still set when this method
            // returns.
            dispatch_main {
                ad = null
            }
        }
        if (displayedAd == target) {
            dispatch_main {
                displayedAd = null
            }
        }
    }

    //===========================
    // Showable
    //===========================

        /// Loads the ad and does the basic necessary setup for networks when they load.
        /// The network SDK is initialized first, then the ad is loaded.
        /// When the ad is loaded, the `completion` handler will be invoked.
        /// - parameter timeout: after which, if the ad hasn't loaded the loading will be considered
        ///                     as failed and `completion` handler will be called with appropriate error
        /// - parameter activitySource: used for certain networks to know with what activity they should start load
        /// - parameter completion: called with the ad, its tag and an error when the ad failed to load.
    override fun loadAd(timeout: Double, activitySource : ()->Activity, completion: (Any?,String?,Error?)->Unit) {
        if (!canLoadAd()) {
            BIDLog.d(TAG,"IGNORE load Interstitial ad. Another ad is already loading");
            completion(null, adTag, Errors.anotherAdAlreadyLoading)
            return
        }

        class LoadSession {
            var adToLoad: FullscreenAdapter? = createFullscreenAd()
            var timedOutTimer: Timer? = null
            var sdkInitBlock: Lambda? = null
            var loading = false
        }

        val s = LoadSession()

        val tag = adTag

        // Once the timer has fired, sdkInitBlock is null, so a late init callback is ignored.
        s.sdkInitBlock = initSDK { initialized, error ->

            s.sdkInitBlock?.let {

                if(!initialized) {

                    s.timedOutTimer?.invalidate()
                    s.timedOutTimer = null
                    // Clearing the timer first keeps the timeout from calling completion a second
                    // time.
                    completion(s.adToLoad, tag, error)

                } else {

                    try {

                        load(s.adToLoad, activitySource) { adLoaded, loadedTag, e ->
                            s.loading = false
                            // The timer clears adToLoad when it fires, so a load result arriving
                            // after the timeout is dropped and completion runs once.
                            s.adToLoad?.let {
                                s.timedOutTimer?.invalidate()
                                s.timedOutTimer = null
                                completion(s.adToLoad, loadedTag, e)
                            }
                        }

                        s.loading = true

                    } catch (e: Error) {

                        s.timedOutTimer?.invalidate()
                        s.timedOutTimer = null
                        completion(s.adToLoad, tag, e)
                    }

                }

            }

        }

        // On timeout, init is cancelled and any load in progress is cancelled. An ad that is
        // already ready still counts as loaded, with no error.
        s.timedOutTimer = Timer(timeout) { t ->
            s.timedOutTimer?.let { timer ->
                s.sdkInitBlock?.cancel()
                s.sdkInitBlock = null
                if(s.loading) {
                    cancelLoading(s.adToLoad)
                }
                val loadedAd = s.adToLoad
                s.adToLoad = null
                if (loadedAd != null && loadedAd.readyToShow()) {
                    completion(loadedAd, tag, null)
                } else {
                    BIDLog.d(TAG,"FAILED to load fullscreen ad with timeout")
                    completion(loadedAd, tag, Errors.loadTimedOut)
                }
            }
        }

    }

    fun createFullscreenAd(): FullscreenAdapter? {
        val adapter = FullscreenAdapter()
        val bidAdapterDelegate = adapterDelegateFactory.bidFullscreen(adapter, adTag, isRewarded) ?: return null
        adapter.setAdapterDelegate(bidAdapterDelegate)
        return adapter
    }

    //===========================
    // Showable
    //===========================

    /// true if the current ad can be shown, otherwise false.
    // getter
    override val isAdReady: Boolean
        get() {
            val adLocal = ad ?: return false
            return adLocal.readyToShow()
        }


    fun load(newAd: FullscreenAdapter?, activitySource: ()->Activity, completion: (Any?, String?, Error?)->Unit) {
        // The new ad replaces the current one before it finishes loading, so isAdReady and
        // canLoadAd follow the new ad from here on.
        ad = newAd
        val tag = adTag
        ad?.loadAd(activitySource) { adObj, e ->
            completion(adObj, tag, e)
        }
    }

    private fun canLoadAd(): Boolean {
        // Only an ad still loading blocks a new load; a null ad (for example after show) does not.
        val adLocal = ad ?: return true
        return !adLocal.loading()
    } 

    fun cancelLoading(ad: FullscreenAdapter?) {
        ad?.cancelLoading()
    }

    //=======================
    // Showable
    //=======================

    /// Check with underlying SDK if it's necessary to wait for ad to appear when it's shown
    override fun shouldWaitForAdToAppear(): Boolean {
        val adLocal = ad ?: return false
        return adLocal.shouldWaitForAdToDisplay()
    }

    /// Displays the ad.
    /// - parameter theDelegate: receives the fullscreen ad events
    /// - parameter shownAdContainer: if this is an ad sub type that relies on host to display the ad, the host is responsible
    ///                              for giving it the ad view and this callback is invoked whenever the host should use the given
    ///                              `AdView` instance.
    /// - parameter completion: invoked when ad has been shown to the user
    override fun show(theDelegate: IFullscreenDelegate, shownAdContainer : ((Any?)->Any?)?, completion : ((Boolean, Error)->Unit)?) {

        if (!isAdReady) {
            BIDLog.d(TAG,"show failed. not ready");
            throw Errors.notReady
        }

        // The ad moves to displayedAd, so isAdReady is false after a show and the same ad cannot
        // be shown twice.
        this.displayedAd = this.ad
        this.ad = null

        try {
            // The delegate is held weakly, so the caller has to keep its own reference for events
            // to arrive.
            this.displayedAd?.show(WeakReference(theDelegate), shownAdContainer, completion)
        } catch (error: Error) {
            BIDLog.d(TAG,"show failed to start. " + error);
            // If show fails to start, the ad is dropped rather than put back in ad.
            this.displayedAd = null
            throw error
        }

    } 

    override fun cachePolicy(): CachePolicy {
        return CachePolicy.UseCacheAdDontLoad
    }

    override fun uid(): Int {
        return uid
    }

    override fun name(): String {
        // Fallback used when name is null; slug falls back the same way.
        return name ?: "Unnamed"
    }

    override fun slug(): String {
        return slug ?: "No slug"
    }

}
