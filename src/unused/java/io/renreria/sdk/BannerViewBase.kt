/*
 * Builds a mediation waterfall for a banner format, runs bidding and shows the winning network's
 * ad inside this container, then fades out the older ad view. Setup goes through banner(format) to
 * loadAds, either at once or later through the "network_start" registration, whose start()
 * callback calls loadAds. refreshAd and startAutoRefresh called before loadAds only record a
 * pending request, which runDeferredRequest replays on the main thread. Auto refresh runs a
 * RefreshTimer count down whose tick shows again and restarts it, and lifecycle callbacks for the
 * owning activity cancel or restart it. Adapter callbacks are forwarded to a weakly held
 * BIDBannerViewDelegate.
 */
package io.renreria.sdk

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import io.renreria.sdk.bid.BidCoordinator
import io.renreria.sdk.mediation.MediationNetworks
import io.renreria.sdk.mediation.WaterfallShow
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.RefreshTimer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
abstract class BannerViewBase(activity: Activity) : FrameLayout(activity.applicationContext), BIDBannerEventDelegate, ActivityControl, NetworkStartDelegate {

    /**
     * Taken from the shared companion counter on each loadAds and passed as a string to
     * MediationNetworks and WaterfallShow, so each waterfall gets its own number.
     */
    internal var seqNum = 0
    private var format: AdFormat? = null
    internal var waterfall: MediationNetworks? = null
    private var currentStatus = ""
    /**
     * Stored before the 30 floor in startAutoRefresh is applied, and reused when a deferred auto
     * refresh is replayed.
     */
    private var interval = 30.0
    private var timer: RefreshTimer? = null
    private var countDownTimer: CountDownTimer? = null
    private var bannerViewDelegate: WeakReference<BIDBannerViewDelegate>? = null
    private var revenueDelegate: BIDRevenueDelegate? = null
    private val bidNetworkStartDelegate: NetworkStartDelegate by lazy { this }
    internal val TAG = "BannerView"
    internal var activity: WeakReference<Activity> = WeakReference(activity)
    private var isSDKStart = false
    /**
     * Null means nothing is pending, 1 a deferred refreshAd and 2 a deferred startAutoRefresh; a
     * later call overwrites an earlier one, so only the last request is kept.
     */
    private var isBannerWaitSDKStartStatus: Int? = null
    /**
     * Used by isAdDisplayed; cleared by hideBanner and destroy.
     */
    private var displayedAdView: WeakReference<View>? = null

    var isReadyToRefresh: Boolean = false
        private set

    fun loadAds() {
        // Returns without effect until banner has set a format and RenreriaAds.networks is
        // non-null.
        if (format == null || RenreriaAds.networks == null) return
        val state = this
        state.seqNum = ++sequenceNumber
        val networks = RenreriaAds.networks
        state.waterfall = MediationNetworks(state.format!!, networks!!, state.seqNum.toString())
        // Set before the dispatch, so the replayed refreshAd or startAutoRefresh passes its
        // isSDKStart check instead of deferring again.
        isSDKStart = true
        dispatch_main {
            runDeferredRequest()
            state.isReadyToRefresh = true
        }
        // Registering as activity control is what lets onResume, onPause and onDestroy reach this
        // view; it happens on every loadAds call.
        ControlRegistry.instance.register(state, "activity_control")
    }

    fun showAd() {
        if (waterfall == null) {
            BIDLog.d(TAG, "Banner not ready for refresh")
            return
        }

        BIDLog.d(TAG, "showWithDelegate")
        val state = this
        val format = state.format ?: run {
            BIDLog.d(TAG, "Internal error. Format cannot be null")
            return
        }

        val bidCoordinator = BidCoordinator()
        // The completion receives the networks with bids and the winning bid, which feed a
        // WaterfallShow for the stored format and seqNum.
        bidCoordinator.runBidding(
            waterfall!!.networks(),
            waterfall!!.bidders()
        ) { networksWithBid, bid ->
            val waterfallShow =
                WaterfallShow(networksWithBid, bid, format, seqNum.toString())
            waterfallShow.show(
                WeakReference(state),
                revenueDelegate,
                state.activity
            ) { canContinue, errors, winner, _ ->
                val allNetworks = waterfall?.networks()?.toTypedArray()
                errors.let {
                    if (it.isNotEmpty()) {
                        errors.forEach { error ->
                            BIDLog.d(
                                TAG,
                                "show completed with error ${error.message}. canContinue = $canContinue"
                            )
                        }

                        // Only checked when there are errors; canContinue false means no network
                        // could display, and the delegate is told once.
                        if (!canContinue) {
                            bannerViewDelegate?.get()?.allNetworksFailedToDisplayAd(this as BannerView)
                            BIDLog.d(TAG, "All networks did FAILED to show ad")
                        }

                        // Win and loss results are logged in both branches with the same
                        // arguments.
                        BidCoordinator.reporter.logWinLose(format, allNetworks, bid, winner)
                    } else {
                        BIDLog.d(TAG, "show completed with success. canContinue = $canContinue")
                        BidCoordinator.reporter.logWinLose(format, allNetworks, bid, winner)
                    }
                }
            }
        }
    }

    fun runDeferredRequest() {
        // Any other value, including null, does nothing; the status is cleared even when the call
        // throws, so a request is replayed only once.
        when (isBannerWaitSDKStartStatus) {
            1 -> { // refresh
                runCatching {
                    refreshAd()
                }.onFailure {
                    BIDLog.d(TAG, "Error refresh banner after initialization sdk")
                }
                isBannerWaitSDKStartStatus = null
            }

            2 -> { // autorefresh
                runCatching {
                    startAutoRefresh(interval)
                }.onFailure {
                    BIDLog.d(TAG, "Error autoRefresh banner after initialization sdk")
                }
                isBannerWaitSDKStartStatus = null
            }
        }
    }

    fun setBannerViewDelegate(bannerViewDelegate: BIDBannerViewDelegate) {
        this.bannerViewDelegate = WeakReference(bannerViewDelegate)
    }

    fun setRevenueDelegate(revenueDelegate: BIDRevenueDelegate?) {
        this.revenueDelegate = revenueDelegate
    }

    fun startAutoRefresh(interval: Double) {
        // Before loadAds has run, only the wish to auto refresh is recorded.
        if (!isSDKStart) {
            isBannerWaitSDKStartStatus = 2
            return
        }
        if (waterfall == null) {
            BIDLog.d(TAG, "Banner not ready for auto refresh")
            return
        }
        currentStatus = "autorefresh"
        val state = this
        state.interval = interval

        state.countDownTimer?.cancel()

        // The period has a floor of 30: for example 10 becomes 30 and 45 stays 45.
        val newInterval = if (interval < 30) 30.0 else interval

        // Shows at once only when no ad is visible; otherwise the first new show waits for the
        // first tick.
        if (!state.isAdDisplayed()) {
            state.showAd()
        }

        state.timer = RefreshTimer()
        state.countDownTimer = timer?.createCountDownTimer(newInterval)
        // Each tick shows again and restarts the same count down, so refreshes repeat every
        // newInterval until the timer is cancelled.
        timer?.tickAction = {
            state.showAd()
            state.countDownTimer?.start()
        }
        state.countDownTimer?.start()
    }

    fun banner(format: AdFormat): BannerView {
        // Only formats whose typeAds is "banner_ads" are accepted; others are logged and the view
        // is returned unchanged.
        if (format.typeAds != "banner_ads") {
            BIDLog.d(TAG, "Incorrect banner format")
            return this as BannerView
        }
        val state = this
        state.format = format
        state.id = state.id
        // If the configuration has not started, loading waits until the registry calls start() on
        // the "network_start" delegate.
        if (!BIDConfiguration.isStarted) {
            ControlRegistry.instance.register(bidNetworkStartDelegate, "network_start")
        } else {
            loadAds()
        }
        return this as BannerView
    }

    fun refreshAd() {
        if (!isSDKStart) {
            isBannerWaitSDKStartStatus = 1
            return
        }
        // Switching status to "refresh" and dropping the timer keeps onResume from restarting auto
        // refresh after a manual refresh.
        stopAutoRefresh()
        showAd()
    }

    override fun viewForDisplayBanner(): View {
        return this
    }

    override fun bannerDidDisplayAd(banner: BIDBannerAdapterProtocol, info: AdInfo?) {
        // Expects info.ad to hold a WeakReference; a null info or another type makes this cast
        // throw.
        displayedAdView = WeakReference((info?.ad as WeakReference<*>).get() as? View)
        // When a second child exists, it fades from alpha 1 to 0 over 500 ms and the child at
        // index 1 is then removed, leaving a single ad view.
        getChildAt(1)?.apply {
            val animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
                duration = 500
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    kotlin.runCatching {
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
        bannerViewDelegate?.get()?.adViewDidDisplayAd(this as BannerView, info)
    }

    fun isAdDisplayed(): Boolean {
        // Both the ad view and this container must be shown; isShown also requires every ancestor
        // to be visible.
        val isDisplay = displayedAdView?.get()?.isShown == true && isShown
        BIDLog.d(TAG, "isAdDisplayed : $isDisplay")
        return isDisplay
    }

    fun hideBanner() {
        currentStatus = "hide"
        countDownTimer?.cancel()
        displayedAdView?.clear()
        removeAllViews()
    }

    /**
     * Clears the pending request, cancels the timer and destroys each network of the waterfall;
     * the view delegate and registry entries stay as they are.
     */
    fun destroy() {
        val state = this
        state.isBannerWaitSDKStartStatus = null
        state.revenueDelegate = null
        state.removeAllViews()
        state.displayedAdView?.clear()
        state.countDownTimer?.cancel()
        state.countDownTimer = null
        state.waterfall?.networks()?.forEach { network ->
            network.destroy()
        }
    }

    fun stopAutoRefresh() {
        val state = this
        state.currentStatus = "refresh"
        state.countDownTimer?.cancel()
        state.countDownTimer = null
    }

    override fun bannerDidLoad(protocol: BIDBannerAdapterProtocol, info: AdInfo?) {
        isReadyToRefresh = true
        bannerViewDelegate?.get()?.adViewDidLoadAd(this as BannerView, info)
    }

    override fun bannerDidClickAd(banner: BIDBannerAdapterProtocol, info: AdInfo?) {
        bannerViewDelegate?.get()?.adViewClicked(this as BannerView, info)
    }

    override fun bannerDidFailToDisplayAd(protocol: BIDBannerAdapterProtocol, info: AdInfo?, error: Error) {
        // Removes the first child, if there is one, before telling the delegate.
        getChildAt(0)?.let {
            removeViewAt(0)
        }
        bannerViewDelegate?.get()?.adViewDidFailToDisplayAd(this as BannerView, info, error)
    }

    override fun start() {
        loadAds()
    }

    override fun onResume(activity: Activity) {
        // Events from other activities are ignored; on resume the timer restarts only while in
        // auto-refresh status.
        if (this.activity.get() == activity) {
            if (currentStatus == "autorefresh") {
                countDownTimer?.start()
            }
        }
    }

    override fun onPause(activity: Activity) {
        if (this.activity.get() == activity) {
            countDownTimer?.cancel()
        }
    }

    override fun onDestroy(activity: Activity) {
        if (this.activity.get() == activity) {
            countDownTimer?.cancel()
        }
    }

    companion object {
        /**
         * Shared by all banners and raised by one on each loadAds.
         */
        private var sequenceNumber = 0
    }
}
