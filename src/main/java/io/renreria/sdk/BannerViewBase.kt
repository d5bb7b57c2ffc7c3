/*
 * A FrameLayout banner that, once given a banner format and once the SDK has started, builds an
 * AdMediator over the configured networks, runs an auction on its adapters and shows the resulting
 * waterfall, optionally repeating that on a countdown. banner() stores the format and either
 * prepares at once or subscribes for "network_start", whose start() callback calls prepareBanner.
 * refreshAd and startAutoRefresh called before preparation are recorded in pendingAction and
 * replayed on the main thread. Adapter callbacks are forwarded to a weakly held delegate, and
 * lifecycle callbacks pause or resume the countdown only for the activity the view was built with.
 * The class casts itself to BannerView throughout, so every instance must be that subclass.
 */
package io.renreria.sdk

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import io.renreria.sdk.bid.AuctionManager
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.mediation.AdMediator
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.mediation.WaterfallShow
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.RefreshTimer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
abstract class BannerViewBase(activity: Activity): FrameLayout(activity.applicationContext),
    BIDBannerEventDelegate, ActivityLifecycleListener, NetworkStartDelegate {

    /**
     * Held weakly so the view does not keep the activity alive; it is handed to WaterfallShow and
     * compared in the lifecycle callbacks.
     */
    private var activity: WeakReference<Activity> = WeakReference(activity)
    /**
     * Taken from the counter shared by all instances and passed as a string to both AdMediator and
     * WaterfallShow.
     */
    private var seqNum: Int = 0
    private var form: AdFormat? = null
    private var mediationAd: AdMediator? = null
    /**
     * Set only by prepareBanner; until then refreshAd and startAutoRefresh just record
     * pendingAction.
     */
    private var isSDKStart = false
    // Action deferred until the SDK has started: 1 = refresh, 2 = auto refresh
    private var pendingAction: Int? = null
    /**
     * Holds "autorefresh", "refresh" or "hide"; onResume restarts the countdown only for
     * "autorefresh".
     */
    private var currentStatus: String = ""
    private var interval: Double = 30.0
    private var timer: RefreshTimer? = null
    private var countDownTimer: CountDownTimer? = null
    private var displayedAdView: WeakReference<View>? = null
    private var bannerViewDelegate: WeakReference<BIDBannerViewDelegate>? = null
    private var revenueDelegate: BIDRevenueDelegate? = null
    private val bidNetworkStartDelegate: NetworkStartDelegate by lazy { this }
    private val TAG = "BannerView"

    /**
     * Set true after preparation and on every load callback; nothing in this class sets it back to
     * false.
     */
    var isReadyToRefresh: Boolean = false
        private set

    fun prepareBanner() {
        // Without a format or network list nothing is built and isSDKStart stays false, so
        // requests stay deferred.
        if (this.form == null || RenreriaAds.networks == null) return
        seqNum = ++sequenceNumber
        val form = this.form!!
        val networks = RenreriaAds.networks!!
        mediationAd = AdMediator(form, networks, seqNum.toString())
        isSDKStart = true

        // Runs after isSDKStart is true, so the replayed refreshAd or startAutoRefresh proceeds
        // instead of deferring again.
        dispatch_main {
            applyPendingStatus()
            isReadyToRefresh = true
        }

        NetworkEventDispatcher.subscribe(this, "activity_control")
    }

    fun showAd() {
        if(mediationAd == null) {
            BIDLog.d(TAG, "Banner not ready for refresh")
            return
        }

        BIDLog.d(TAG, "showWithDelegate")

        val form = form
        if (form == null) {
            BIDLog.d(TAG, "Internal error. Format cannot be null")
            return
        }

        // A new AuctionManager is made for each show and passed on, so finishAuction is called on
        // the same instance that ran the auction.
        val renreriaAuction = AuctionManager()
        renreriaAuction.runAuction(mediationAd!!.adapters) { waterfall, bidding ->
            showWaterfall(form, this, renreriaAuction, waterfall, bidding)
        }
    }

    fun applyPendingStatus() {
        // Nothing pending means nothing to do.
        val status = pendingAction ?: return
        when (status) {
            1 -> runCatching { refreshAd() }.onFailure { BIDLog.d(TAG, "Error refresh banner after initialization sdk") }
            2 -> runCatching { startAutoRefresh(interval) }.onFailure { BIDLog.d(TAG, "Error autoRefresh banner after initialization sdk") }
            else -> return
        }
        // Cleared even when the replayed call threw, since runCatching only logs the failure; an
        // unknown value returns above and stays pending.
        pendingAction = null
    }

    fun setBannerViewDelegate(bannerViewDelegate: BIDBannerViewDelegate) {
        this.bannerViewDelegate = WeakReference(bannerViewDelegate)
    }

    fun setRevenueDelegate(revenueDelegate: BIDRevenueDelegate?) {
        this.revenueDelegate = revenueDelegate
    }

    fun startAutoRefresh(interval: Double) {
        // Stored first, so an auto refresh deferred until the SDK starts uses this interval.
        this.interval = interval
        if(!isSDKStart) {
            pendingAction = 2
            return
        }
        if(mediationAd == null) {
            BIDLog.d(TAG, "Banner not ready for auto refresh")
            return
        }
        currentStatus = "autorefresh"
        countDownTimer?.cancel()
        // Enforces a floor of 30.0: a request of 10.0 counts down 30.0, while 45.0 is kept; the
        // stored interval keeps the raw value.
        val intervalVal = if (interval < 30.0) 30.0 else interval
        // An ad already on screen is left in place until the first tick, so calling this twice
        // does not show twice at once.
        if(!isAdDisplayed()) {
            showAd()
        }
        // Each tick shows an ad and restarts the same countdown, so refreshing repeats every
        // intervalVal until the countdown is cancelled.
        timer = RefreshTimer().also { t ->
            countDownTimer = t.createCountDown(intervalVal)
            t.onTick {
                showAd()
                countDownTimer?.start()
            }
            countDownTimer?.start()
        }
    }

    fun banner(form: AdFormat): BannerView {
        // Any other format type leaves the view unconfigured and returns it as is.
        if(form.typeAds != "banner_ads"){
            BIDLog.d(TAG, "Incorrect banner format")
            return this as BannerView
        }
        this.form = form
        setId(this.id)
        // Before the SDK has started, preparation waits for the "network_start" event, which
        // arrives through start().
        if(!BIDConfiguration.isStarted) {
            NetworkEventDispatcher.subscribe(bidNetworkStartDelegate, "network_start")
        } else {
            prepareBanner()
        }
        return this as BannerView
    }

    fun refreshAd() {
        if(!isSDKStart) {
            pendingAction = 1
            return
        }
        // A manual refresh ends auto refresh first, setting the status to "refresh" so onResume
        // will not restart the countdown.
        stopAutoRefresh()
        showAd()
    }

    override fun viewForDisplayBanner(): View {
        return this as BannerView
    }

    override fun bannerDidDisplayAd(banner: BIDBannerAdapterProtocol, info: AdInfo?) {
        val ref = info?.ad as WeakReference<*>
        displayedAdView = WeakReference(ref.get() as? View)

        // When a second child exists it fades from alpha 1 to 0 over 500 ms and is then removed at
        // index 1; a failed removal is logged, not thrown.
        getChildAt(1)?.let {
            val animator = ObjectAnimator.ofFloat(getChildAt(1), "alpha", 1.0f, 0.0f)
            animator.duration = 500
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    runCatching {
                        removeViewAt(1)
                    }.onFailure {
                        BIDLog.d(TAG, "Error remove view")
                    }
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            animator.start()
        }
        // The delegate is told at once, before the fade finishes.
        bannerViewDelegate?.get()?.adViewDidDisplayAd(this as BannerView, info)
    }

    fun isAdDisplayed(): Boolean {
        // Both the displayed ad view and this banner must be shown; a cleared or collected
        // reference yields false.
        val visible = displayedAdView?.get()?.isShown == true && isShown
        BIDLog.d(TAG, "isAdDisplayed : $visible")
        return visible
    }

    /**
     * Cancels the countdown but keeps it, with status "hide" so onResume does not restart it.
     */
    fun hideBanner() {
        currentStatus = "hide"
        countDownTimer?.cancel()
        displayedAdView?.clear()
        removeAllViews()
    }

    /**
     * Drops the countdown so later lifecycle callbacks do nothing, and destroys every adapter of
     * the mediator.
     */
    fun destroy() {
        pendingAction = null
        revenueDelegate = null
        removeAllViews()
        displayedAdView?.clear()
        countDownTimer?.cancel()
        countDownTimer = null
        mediationAd?.adapters?.forEach { it.destroy() }
    }

    fun stopAutoRefresh() {
        currentStatus = "refresh"
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun bannerDidLoad(banner: BIDBannerAdapterProtocol, info: AdInfo?) {
        isReadyToRefresh = true
        bannerViewDelegate?.get()?.adViewDidLoadAd(this as BannerView, info)
    }

    override fun bannerDidClickAd(banner: BIDBannerAdapterProtocol, info: AdInfo?) {
        bannerViewDelegate?.get()?.adViewClicked(this as BannerView, info)
    }

    override fun bannerDidFailToDisplayAd(banner: BIDBannerAdapterProtocol, info: AdInfo?, error: Error) {
        // On a display failure the child at index 0 is removed, if there is one.
        if (getChildAt(0) != null) {
            removeViewAt(0)
        }
        bannerViewDelegate?.get()?.adViewDidFailToDisplayAd(this as BannerView, info, error)
    }

    companion object {
        private var sequenceNumber = 0

        /**
         * The view is passed to WaterfallShow wrapped in a WeakReference, and the completion is
         * routed to onShowCompleted with the same auction.
         */
        private fun showWaterfall(
            form: AdFormat,
            bannerView: BannerViewBase,
            renreriaAuction: AuctionManager,
            waterfall: Array<AdNetwork>,
            bidding: BiddingModel?
        ) {
            WaterfallShow(
                waterfall, bidding, form, bannerView.seqNum.toString()
            ).startShow(
                WeakReference(bannerView), bannerView.activity, bannerView.revenueDelegate
            ) { success, errors, network, triedWaterfallId ->
                onShowCompleted(bannerView, renreriaAuction, success, errors, network, triedWaterfallId)
            }
        }

        /**
         * The outcome picks the auction result: no errors gives finishAuction(network); errors
         * with success true also gives network; errors with success false notify
         * allNetworksFailedToDisplayAd and finish with null.
         */
        private fun onShowCompleted(
            bannerView: BannerViewBase,
            renreriaAuction: AuctionManager,
            success: Boolean,
            errors: Array<Error>,
            network: AdNetwork?,
            triedWaterfallId: String
        ) {
            if (errors.isNotEmpty()) {
                for (error in errors) {
                    BIDLog.d(bannerView.TAG, "show completed with error ${error.message}. canContinue = $success")
                }
                if (!success) {
                    bannerView.bannerViewDelegate?.get()?.allNetworksFailedToDisplayAd(bannerView as BannerView)
                    BIDLog.d(bannerView.TAG, "All networks did FAILED to show ad")
                    renreriaAuction.finishAuction(null)
                } else {
                    renreriaAuction.finishAuction(network)
                }
            } else {
                BIDLog.d(bannerView.TAG, "show completed with success. canContinue = $success")
                renreriaAuction.finishAuction(network)
            }
        }
    }

    override fun start() {
        prepareBanner()
    }
    /**
     * Android's CountDownTimer.start begins a full interval again, so a resumed auto refresh waits
     * the whole intervalVal before its next tick.
     */
    override fun onResume(activity: Activity) {
        if (this.activity.get() != activity) return
        if (currentStatus == "autorefresh") {
            countDownTimer?.start()
        }
    }
    /**
     * Events from other activities are ignored; pausing only cancels, leaving currentStatus so
     * resume can restart.
     */
    override fun onPause(activity: Activity) {
        if (this.activity.get() != activity) return
        countDownTimer?.cancel()
    }
    override fun onDestroy(activity: Activity) {
        if (this.activity.get() != activity) return
        countDownTimer?.cancel()
    }
}
