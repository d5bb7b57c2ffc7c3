package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDFullscreenDelegate
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BIDRevenueDelegate
import io.renreria.sdk.BIDRewardedDelegate
import io.renreria.sdk.RevenueAdInfo
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.AdMediator
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

/**
 * FullscreenAdapter is a wrapper which is used as a layer between the AD SDK adapter and fullscreen delegates.
 */
class FullscreenAdapter : BIDFullscreenAdapterProtocol {

    val tag = "FullAdapter"

    /**
     * Fallback CPM: onRevenue and trackingParams use rate / 1000 only when there is neither a
     * network-reported amount nor a bid price.
     */
    var rate: Double? = null
    var loadCallback: ((ad: Any?, error: Error?) -> Unit)? = null
    var loadComplete: Boolean = false
    var cancelled: Boolean = false
    var showing: Boolean = false
    var showCallback: ((ad: Any?, canShowNext: Boolean, error: Error?) -> Unit)? = null
    var delegate: BIDFullscreenAdapterDelegateProtocol? = null
    var delegateRef: WeakReference<BIDFullscreenDelegate>? = null
    var adInfo: AdInfo? = null
    var lastError: Error? = null
    var bid: RenreriaBid? = null
    val listeners = ArrayList<WeakReference<IDiscardDelegate>>()
    private var analytics : AnalyticsTracker? = null
    var sessionId: String? = null
    var revenueDelegate: BIDRevenueDelegate? = null

    /**
     * With no delegate attached, the adapter is never ready to show.
     */
    val isReadyToShow: Boolean
        get() = delegate?.readyToShow() ?: false

    val isLoading: Boolean
        get() = loadCallback != null

    /**
     * Combines load state and show state, e.g. "Ready+Cancelled.Showing" or "Error". Load state is
     * checked first, so a cancelled adapter reads as complete rather than "Loading".
     */
    val fullStatus: String
        get() {
            val status = if (loadComplete) {
                if (isReadyToShow) {
                    if (lastError == null) if (cancelled) "Ready+Cancelled" else "Ready"
                    else "Ready+Error"
                } else {
                    if (lastError != null) "Error" else if (cancelled) "Cancelled" else "NotReady+NoError"
                }
            } else if (isLoading) {
                "Loading"
            } else {
                "Empty"
            }

            val showingStatus = if (showing) ".Showing" else ""
            return status + showingStatus
        }

    val cachePolicy: CachePolicy
        get() = CachePolicy.UseCacheAdDontLoad

    /**
     Loads a full-screen ad with the provided [bid] object in the given [activity] context.

     - Parameters:
     - [activity]: The activity in which the ad will be loaded.
     - [bid]: The [RenreriaBid] object containing the ad bid payload.
     */
    fun load(activity: Activity?, bid: RenreriaBid?) {
        this.bid = bid

        // An activity is required only when the delegate asks for one. A null activity then fails
        // the load at once through the normal failure path, so the load callback still fires.
        if (delegate?.activityNeededForLoad() == true) {
            if (activity == null) {
                onAdFailedToLoadWithError("Error load, activity is null")
                return
            }
            loadDelegate(activity, bid)
        } else {
            loadDelegate(null, bid)
        }
    }

    /**
     Shows the full-screen ad in the given [activity] context.

     - Parameters:
     - [activity]: The activity in which the ad will be shown.
     */
    fun showOnDelegate(activity: Activity?) {
        delegate?.show(activity)
    }

    /**
     Loads the ad with the given [activity] context and [bid].
     - Parameters:
     - [activity]: An optional [Activity] context. If null, the application context will be used.
     - [bid]: The [RenreriaBid] containing ad data .
     */
    private fun loadDelegate(activity: Activity?, bid: RenreriaBid?) {
        // A null bid selects the delegate's plain load. Either way, a missing activity falls back
        // to the application context, and nothing is loaded if both are null.
        if (bid == null) {
            val context = activity ?: BIDConfiguration.appContext
            if (context != null && delegate != null) delegate?.load(context)
        } else {
            val context = activity ?: BIDConfiguration.appContext
            if (context != null && delegate != null) delegate?.load(context, bid)
        }
    }

    /**
     Initiates and starts analytics tracking for a session based on the ad details.
     - Parameters:
     - [adInfo]: The [AdInfo] object containing analytics data.
     - Note: Does nothing if analytics is already started or [adInfo] is null.
     */
    private fun startAnalytics(adInfo: AdInfo?) {
        if (analytics == null && adInfo != null) {
            analytics = AnalyticsTracker.create(
                "${adInfo.showSessionId}",
                AdMediator.IdBuilder.networkIdsFor(adInfo.waterfallId ?: "").toTypedArray(),
                    "${adInfo.waterfallId}", adInfo.adFormat?.slug().toString()
            )
        }
    }

    /**
     Loads the ad asynchronously with the given parameters and sets a callback to be invoked upon completion.
     - Parameters:
     - [activityRef]: An optional weak reference to the [Activity] for the ad loading operation.
     - [bid]: The [RenreriaBid] containing ad data to be used during loading.
     - [callback]: A function to be called upon loading completion, providing the loaded ad object or an error if the load fails.
     - Note: Throws if the ad has already been loaded, a load is already in progress or the ad is being shown.
     */
    internal fun loadAsync(activityRef: WeakReference<Activity>?, bid: RenreriaBid?, callback: ((ad: Any?, error: Error?) -> Unit)?) {
        // These checks run before the callback is stored, so a rejected call never replaces the
        // callback of a load in progress. Each adapter loads at most once, and a cancelled one
        // counts as loaded.
        if (loadComplete) throw AdErrors.requestAlreadyUsed
        if (loadCallback != null) throw AdErrors.loadAlreadyStarted
        if (showing) throw AdErrors.alreadyShown

        loadCallback = callback

        // The activity is read only when the main-thread block runs. If it has been collected by
        // then and the delegate needs one, the load fails.
        dispatch_main {
            val activity = activityRef?.get()
            load(activity, bid)
        }
    }

    /**
     Shows the loaded ad with the given delegate and activity context.
     - Parameters:
     - [ad]: A weak reference to the ad's [BIDFullscreenDelegate].
     - [revenueDelegate]: An optional delegate for revenue tracking.
     - [activity]: The activity context for showing the ad.
     - [adInfo]: Metadata or additional information about the ad to be used by the SDK.
     - [callback]: A callback invoked when the ad is displayed or fails to display.
     */
    internal fun startShow(
        ad: Any?,
        revenueDelegate: BIDRevenueDelegate?,
        activity: Activity?,
        adInfo: AdInfo?,
        callback: ((ad: Any?, canShowNext: Boolean, error: Error?) -> Unit)?
    ) {
        // The failure is only thrown to the caller; the show in progress keeps its callback.
        if (showing) {
            throw AdErrors.alreadyShown
        }

        // The ad must be passed as a WeakReference, or the cast throws. A referent that is not a
        // BIDFullscreenDelegate leaves delegateRef pointing at null, so display events reach no
        // delegate.
        val weakAd = ad as WeakReference<*>
        val bidAd = weakAd.get()
        this.delegateRef = WeakReference<BIDFullscreenDelegate>(bidAd as? BIDFullscreenDelegate)

        this.revenueDelegate = revenueDelegate
        // Only the session id is copied, and only into an existing adInfo. If this.adInfo is null,
        // nothing is stored.
        this.adInfo?.showSessionId = adInfo?.showSessionId
        showing = true
        showCallback = callback

        // When an activity is needed, show runs on the caller's thread and errors are rethrown.
        // Otherwise it is posted to the main thread, and errors become a display failure with
        // canShowNext true.
        if (needsActivityForShow()) {
            try {
                showOnDelegate(activity)
            } catch (error: Error) {
                reportFailure(error)
                throw error
            }
        } else {
            dispatch_main {
                try {
                    showOnDelegate(null)
                } catch (error: Error) {
                    this.notifyFailedToDisplay(error, shouldWait = false)
                }
            }
        }
    }

    override fun onAdLoaded() {
        lastError = null

        // The callback is cleared before it is invoked, so code run by the callback already sees
        // isLoading as false.
        val callback = loadCallback
        loadCallback = null
        loadComplete = true
        callback?.invoke(this, null)
    }

    override fun onAdFailedToLoadWithError(error: String) {
        val err = Error(error)
        lastError = err
        val callback = loadCallback
        loadCallback = null
        loadComplete = true

        callback?.invoke(null, err)
        notifyListenersDiscarded()
    }

    /**
     * Events run inline when no activity is needed for show; otherwise they are posted to the main
     * thread.
     */
    override fun onDisplay() {
        if (!needsActivityForShow()) {
            notifyDisplayed()
            return
        }
        dispatch_main {
            notifyDisplayed()
        }
    }

    override fun onFailedToDisplay(error: String) {
        onFailedToDisplay(error, false)
    }

    override fun onFailedToDisplay(error: String, shouldWait: Boolean) {
        if (!needsActivityForShow()) {
            notifyFailedToDisplay(err = Error(error), shouldWait)
            return
        }
        dispatch_main {
            notifyFailedToDisplay(err = Error(error), shouldWait)
        }
    }

    override fun onClick() {
        if (adInfo != null) {
            // Analytics is created lazily on the first click that has adInfo.
            startAnalytics(adInfo)
            analytics?.trackClick(adInfo!!.networkId, trackingParams())
        }
        if (!needsActivityForShow()) {
            notifyClicked()
            return
        }
        dispatch_main {
            notifyClicked()
        }
    }

    override fun onHide() {
        if (!needsActivityForShow()) {
            notifyHidden()
            return
        }
        dispatch_main {
            notifyHidden()
        }
    }

    override fun onReward() {
        if (!needsActivityForShow()) {
            notifyRewarded()
            return
        }
        dispatch_main {
            notifyRewarded()
        }
    }

    override fun onRevenue(amount: Double?, precision: String?) {
        val revenueInfo = RevenueAdInfo()
        revenueInfo.networkId = adInfo?.networkId
        revenueInfo.networkName = adInfo?.let { AdMediator.IdBuilder.nameOf(it.networkId) }
        revenueInfo.adFormat = adInfo?.adFormat
        revenueInfo.adTag = adInfo?.adTag

        // Without a revenue delegate, no revenue is computed or reported.
        if (revenueDelegate == null) return

        // Priority is network amount, then bid price, then rate. For example, bid price 2.5 gives
        // revenue 0.0025 with "BID". With no amount, bid or rate, the result is 0.0 with "RATE".
        when {
            amount != null && precision != null -> {
                revenueInfo.revenue = amount
                revenueInfo.precision = precision
            }
            amount != null && precision == null -> {
                revenueInfo.revenue = amount
                revenueInfo.precision = if (bid != null) "BID" else "CPM"
            }
            else -> {
                val bidPrice = bid?.price
                if (bidPrice != null) {
                    revenueInfo.revenue = bidPrice / 1000
                    revenueInfo.precision = "BID"
                } else {
                    revenueInfo.revenue = rate?.div(1000) ?: 0.0
                    revenueInfo.precision = "RATE"
                }
            }
        }

        revenueDelegate?.didAdRevenue(revenueInfo)
    }

    private fun notifyDisplayed() {
        bid?.onImpression()
        delegateRef?.get()?.didDisplayAd(adInfo)
        // A successful display always reports canShowNext as false.
        showCallback?.invoke(this, false, null)
    }

    private fun notifyFailedToDisplay(err: Error, shouldWait: Boolean) {
        delegateRef?.get()?.didFailToDisplayAd(adInfo, err)
        // canShowNext is true unless the network asked to wait. Clearing the callback means each
        // show reports at most one failure.
        showCallback?.invoke(this, !shouldWait, err)
        showCallback = null
        notifyListenersDiscarded()
    }

    private fun notifyClicked() {
        delegateRef?.get()?.didClickAd(adInfo)
    }

    private fun notifyHidden() {
        delegateRef?.get()?.didHideAd(adInfo)
        // Dropping the bid here means later revenue and tracking fall back to rate.
        bid = null
        notifyListenersDiscarded()
    }

    private fun notifyRewarded() {
        (delegateRef?.get() as? BIDRewardedDelegate)?.didRewardUser()
    }

    private fun notifyListenersDiscarded() {
        BIDLog.d(tag, "discard delayed")
        // Listeners are held weakly; collected ones are skipped but never removed from the list.
        listeners.forEach {
            it.get()?.discardDelayed(this)
        }
    }

    /**
     * A later onAdLoaded from the network finds no callback to invoke. Further loadAsync calls
     * throw requestAlreadyUsed.
     */
    fun cancelLoad() {
        loadCallback = null
        loadComplete = true
        cancelled = true
    }

    fun destroyAd() {
        delegate?.destroy()
    }

    fun clearBid() {
        bid = null
    }

    fun addListener(listener: IDiscardDelegate) {
        listeners.add(WeakReference(listener))
    }

    fun needsActivityForShow(): Boolean {
        // Without a delegate, an activity is assumed to be needed.
        return delegate?.activityNeededForShow() ?: true
    }

    fun shouldWaitForDisplay(): Boolean {
        return delegate?.shouldWaitForAdToDisplay() ?: false
    }

    private fun reportFailure(error: Error) {
        dispatch_main {
            notifyFailedToDisplay(error, false)
        }
    }

    /**
     * Also writes revenuePrecision and revenue into adInfo. "ecpm" is the raw rate, while
     * "revenue" is per impression: bid price 4.0 gives 0.004 with "BID".
     */
    override fun trackingParams(): Map<String, Any> {
        val tmpRate = delegate?.revenue()
        var ecpm = tmpRate
        val params = mutableMapOf<String, Any>()
        
        if (rate != null) {
            params["ecpm"] = "$rate"
        }
        
        // A delegate-reported revenue is used as is, without dividing by 1000.
        if (tmpRate != null) {
            adInfo?.revenuePrecision = "RATE"
            params["revenuePrecision"] = "RATE"
        } else if (bid?.price != null) {
            adInfo?.revenuePrecision = "BID"
            params["revenuePrecision"] = "BID"
            ecpm = bid?.price?.div(1000.0)
        } else if (rate != null) {
            adInfo?.revenuePrecision = "RATE"
            params["revenuePrecision"] = "RATE"
            ecpm = rate?.div(1000.0)
        } else {
            ecpm = null
        }
        
        if (ecpm != null) {
            adInfo?.revenue = ecpm
            params["revenue"] = ecpm
        }
        
        return params
    }
}
