/*
 * Caches and shows ads of one fullscreen format through an AdMediator and a CacheController, which
 * are built only once the SDK has started. The constructor either subscribes to "network_start"
 * or, if BIDConfiguration is already started, calls startDelegate at once. Until then, load and
 * setAutoload do nothing and isAdReady is false. Load results come back through finishCaching to a
 * weakly held load delegate. showWithDelegate runs one WaterfallShow at a time over the sorted
 * adapters and then schedules a reload. destroy, also run when the owning activity is destroyed,
 * drops the mediator, so later shows report failure.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.renreria.sdk.cache.CacheController
import io.renreria.sdk.mediation.AdMediator
import io.renreria.sdk.mediation.WaterfallShow
import java.lang.ref.WeakReference

/**
 * Parent class for all fullscreen ads
 */
abstract class FullscreenAd(format: AdFormat, activity: Activity) : NetworkStartDelegate, BidCachingDelegate, ActivityLifecycleListener {

    private var adFormat: AdFormat = format
    private var mediator: AdMediator? = null
    private var cacheController: CacheController? = null
    /**
     * Read in startDelegate, so calling setAutoload(false) before the SDK starts keeps the cache
     * from ever starting on its own.
     */
    private var autoLoad: Boolean = true

    private var adLoadDelegateRef: WeakReference<BIDFullscreenLoadDelegate>? = null
    private var showSession: WaterfallShow? = null
    /**
     * Property initializers run in declaration order, so adFormat must stay above this line or the
     * tag would read it before it is set.
     */
    private val TAG: String = "Fullscreen " + this.adFormat.currentFormat()

    private val bidNetworkStartDelegate by lazy { this }
    private val activityRef: WeakReference<Activity>
    /**
     * Each instance gets its own number from the shared counter, and it is passed as a string id
     * to the mediator, the cache controller and each show session.
     */
    private var seqNum = 0
    override val activity get() = activityRef

    init {
        activityRef = WeakReference(activity)
        // Pre-increment, so the first instance created gets 1, the second 2, and so on.
        seqNum = ++sequenceNumber

        if (!BIDConfiguration.isStarted) {
            NetworkEventDispatcher.subscribe(
                getStartDelegate(),
                "network_start"
            )
        } else {
            startDelegate()
        }
    }

    private fun startDelegate() {
        NetworkEventDispatcher
            .subscribe(
                this, "activity_control"
            )
        // The mediator null check stops a second start() from building a second mediator and
        // controller. If RenreriaAds.networks is null, nothing is built and the instance stays
        // inert.
        if (mediator == null && RenreriaAds.networks != null) {
            val networks = RenreriaAds.networks!!
            mediator = AdMediator(adFormat, networks, seqNum.toString())
            cacheController = CacheController(mediator!!, seqNum.toString(), WeakReference(this))

            if (autoLoad) cacheController?.start()
        }
    }

    /**
     * Start loading ads into cache
     */
    fun load() {
        cacheController?.cacheAds()
    }

    /**
     *  Delegate to which callbacks are sent
     */
    fun setLoadDelegate(loadDelegate: BIDFullscreenLoadDelegate) {
        this.adLoadDelegateRef = WeakReference(loadDelegate)
    }

    /**
     * Sets whether SDK should keep a cache or should load ads on demand
     */
    fun setAutoload(autoLoad: Boolean) {
        this.autoLoad = autoLoad
        if (autoLoad) {
            cacheController?.start()
        } else {
            cacheController?.stop()
        }
    }

    /**
     * Whether the respective ad is ready to be displayed
     */
    val isAdReady: Boolean get() {
        // With no mediator, networks is null and the result is false without asking WaterfallShow.
        val networks = mediator?.adapters?.toTypedArray()
        return networks != null && WaterfallShow.hasReadyAd(networks)
    }

    override fun start() {
        startDelegate()
    }

    override fun finishCaching(adInfo: AdInfo, error: Error?) {
        if (error != null) {
            BIDLog.d(TAG, "Did FAILED to load ad with error message - " + error.localizedMessage)
            adLoadDelegateRef?.get()?.didFailToLoad(adInfo, error)
        } else {
            BIDLog.d(TAG, "Did load " + adFormat.currentFormat() + " ad")
            adLoadDelegateRef?.get()?.didLoad(adInfo)
        }
    }

    /**
     * Shows ad
     * @param activity current visible activity
     * @param adDelegate current delegate
     */
    fun showWithDelegate(activity: Activity, adDelegate: BIDFullscreenDelegate?) {
        // Happens before start or after destroy, since only startDelegate sets mediator and
        // destroy clears it.
        if(mediator == null) {
            val typeString = javaClass.simpleName.removePrefix("BID")
            BIDLog.d(TAG, "ERROR Showing ads are unavailiable. Make sure the SDK is initialized with appropriate BIDConfiguration with $typeString ads enabled. You can enable them with [BIDConfiguration enable${typeString}Ads]")
            notifyAllNetworksFailed(adDelegate)
            return
        }
        if(!isAdReady) {
            BIDLog.d(TAG, "ERROR Showing ${mediator?.format?.name}. No networks ready to show ads yet.")
            notifyAllNetworksFailed(adDelegate)
        } else if(showSession == null || showSession?.finished != false) {
            val adapters = mediator?.adapters
            val format = mediator?.format
            showSession = if(adapters != null && format != null)
                WaterfallShow(AdMediator.IdBuilder.sortForShow(adapters).toTypedArray(), null, format, seqNum.toString())
            else
                null

            // The callback reads the mediator through a weak reference, so a pending show does not
            // keep this ad alive.
            val that = WeakReference(this)

            showSession?.startShow(WeakReference(adDelegate), WeakReference(activity)) { success, _, _, _ ->
                if (success) {
                    cacheController?.retryTimer?.resetAttempts()
                    BIDLog.d(TAG, "Did show ${that.get()?.mediator?.format?.name} ad")
                } else {
                    notifyAllNetworksFailed(adDelegate)
                    BIDLog.d(TAG, "Did FAILED to show ${that.get()?.mediator?.format?.name} ad")
                }
                // Runs after every show, successful or not. It waits 2000 ms on the main thread,
                // then reloads only if autoload is still on at that moment.
                Handler(Looper.getMainLooper()).postDelayed({ loadIfAutoLoad() }, 2000)
            }
        } else {
            BIDLog.d(TAG, "ERROR Showing ${mediator?.format?.name} in progress.")
            notifyAllNetworksFailed(adDelegate)
        }
    }

    private fun loadIfAutoLoad() {
        if (autoLoad) {
            load()
        }
    }

    override fun onDestroy(activity: Activity) {
        // Lifecycle events arrive for any activity, and only the one passed to the constructor
        // tears this ad down.
        if(activity == activityRef.get()) {
            destroy()
        }
    }

    override fun onResume(activity: Activity) {}

    override fun onPause(activity: Activity) {}

    fun destroy() {
        mediator?.adapters?.forEach {
            it.destroy()
        }
        cacheController?.stop()
        mediator = null
        cacheController = null
        showSession = null
    }

    fun getStartDelegate(): NetworkStartDelegate {
        return bidNetworkStartDelegate
    }

    /**
     * Takes Any?, and only a BIDFullscreenDelegate is told; null or other objects just get the log
     * line.
     */
    fun notifyAllNetworksFailed(adDelegate: Any?) {
        BIDLog.d(TAG, "All networks did FAILED to show ad")
        if (adDelegate is BIDFullscreenDelegate) {
            adDelegate.allNetworksDidFailToDisplayAd()
        }
    }

    companion object {
        private var sequenceNumber = 0
    }
}
