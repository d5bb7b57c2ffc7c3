/*
 * BannerAdapter drives one banner ad through an adapter delegate and tracks its state with flags
 * and one-shot callbacks. startLoad stores the load callback. On the main thread it asks the
 * delegate to load, with or without a bid, using an activity or the app context. The delegate
 * reports back through onLoad or onFailedToLoad, which set loaded and clear the callback. showAd
 * marks the ad shown, places it on the event delegate's view, and completes through onDisplay or
 * onFailedToDisplay. Hide, click and revenue events go to listeners, analytics and the revenue
 * delegate, with revenue taken per thousand from a bid price or rate when the network gives none.
 */
package io.renreria.sdk.adapters

import android.app.Activity
import android.view.View
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BIDRevenueDelegate
import io.renreria.sdk.RevenueAdInfo
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.AdMediator
import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

class BannerAdapter : BIDBannerAdapterProtocol {

    val logTag = "BannerAdapter"
    var loaded: Boolean = false
    var cancelled: Boolean = false
    var adInfo: AdInfo? = null
    var adapterDelegate: BIDBannerAdapterDelegateProtocol? = null
    /**
     * Held weakly, so once the event delegate is collected every event notification is silently
     * dropped.
     */
    var eventDelegateRef: WeakReference<BIDBannerEventDelegate>? = null
    var revenueDelegate: BIDRevenueDelegate? = null
    var shown: Boolean = false
    var rate: Double? = null
    var bid: RenreriaBid? = null

    /**
     * A non-null value is what makes isLoading true; onLoad, onFailedToLoad and markCancelled
     * clear it.
     */
    var loadCallback: ((Any, Error?) -> Unit)? = null
    var lastError: Error? = null
    var displayCallback: ((Any, Boolean, Error?) -> Unit)? = null
    private var analytics: AnalyticsTracker? = null

    /**
     * Entries are never removed; collected listeners are just skipped in discardDelayed.
     */
    val listeners = ArrayList<WeakReference<IDiscardDelegate>>()

    private val state: String
        get() {
            // For example, loaded and ready with no error but cancelled gives "Ready+Cancelled",
            // while loaded but not ready with no error and no cancel gives "NotReady+NoError".
            return when {
                loaded -> {
                    when {
                        isAdReady -> {
                            if (lastError == null) {
                                if (cancelled) "Ready+Cancelled" else "Ready"
                            } else {
                                "Ready+Error"
                            }
                        }
                        lastError != null -> {
                            "Error"
                        }
                        cancelled -> {
                            "Cancelled"
                        }
                        else ->
                            "NotReady+NoError"
                    }
                }
                // Checked only when loaded is false, so a finished or cancelled load never reports
                // "Loading".
                isLoading -> {
                    "Loading"
                }
                else -> "Empty"
            }
        }

    val showingSuffix: String
        get() = if (shown) ".Showing" else ""

    @Suppress("UNUSED")
    val stateDescription: String
        get() = "$state$showingSuffix"

    val cachePolicy: CachePolicy
        get() {
            return CachePolicy.UseCacheAdElseLoad
        }

    val isLoading
        get() = (loadCallback != null)

    private fun loadBid(activity: Activity?, bid: RenreriaBid?) {
        this.bid = bid
        // The activity is passed only when the delegate asks for it; otherwise loadAd falls back
        // to the application context.
        if (adapterDelegate?.activityNeededForLoad() == true) {
            loadAd(activity, bid)
        } else {
            loadAd(null, bid)
        }
    }

    private fun loadAd(activity: Activity?, bid: RenreriaBid?) {
        // If both the activity and the app context are null, no load is started and no callback
        // fires.
        if (bid == null) {
            (activity ?: BIDConfiguration.appContext)?.let {
                adapterDelegate?.load(it)
            }
        } else {
            (activity ?: BIDConfiguration.appContext)?.let {
                adapterDelegate?.load(it, bid)
            }
        }
    }

    val isAdReady: Boolean
        get() = adapterDelegate?.isAdReady() ?: false

    private fun showOnView(view: View?): Boolean? {
        // Falls back to a density of 1 when the app context or its display metrics are
        // unavailable.
        val density = BIDConfiguration.appContext?.resources?.displayMetrics?.density
            ?: 1f

        return adapterDelegate?.showOnView(WeakReference(view), density)
    }

    private fun initAnalytics(adInfo: AdInfo?) {
        if (analytics == null && adInfo != null) {
            // Created at most once, on the first call with a non-null adInfo, and reused for later
            // clicks.
            analytics =
                AnalyticsTracker.create(
                    adInfo.showSessionId.toString(),
                    AdMediator.IdBuilder.networkIdsFor(adInfo.waterfallId ?: "").toTypedArray(),
                    adInfo.waterfallId.toString(),
                    adInfo.adFormat?.slug().toString()
                )
        }
    }

    fun startLoad(
        activity: Activity?,
        bid: RenreriaBid?,
        loadCallback: ((Any, Error?) -> Unit)?
    ) : Boolean {
        // Only one load may be pending; a second call while a callback is stored throws instead of
        // replacing it.
        if (this.loadCallback == null) {
            this.loadCallback = loadCallback
            var result = true

            dispatch_main {
                try {
                    loadBid(activity, bid)
                } catch (e: Exception) {
                    // An exception thrown while starting the load is turned into a regular load
                    // failure, so the stored callback still receives it.
                    result = false
                    onFailedToLoad(Error(e))
                }
            }
            return result
        } else {
            throw AdErrors.loadAlreadyStarted
        }
    }

    fun discardDelayed() {
        BIDLog.d(logTag, "discard delayed")
        listeners.forEach {
            it.get()?.discardDelayed(this)
        }
    }

    fun addListener(listener: IDiscardDelegate) {
        listeners.add(WeakReference(listener))
    }

    fun destroyAdapter() {
        adapterDelegate?.destroy()
    }

    fun clearBid() {
        bid = null
    }

    fun markCancelled() {
        // Dropping the callback means a later onLoad from the delegate completes silently, while
        // state reports "Cancelled" or "Ready+Cancelled".
        loadCallback = null
        loaded = true
        cancelled = true
    }

    fun awaitShowReady(): Boolean? {
        return adapterDelegate?.waitForAdToShow()
    }

    fun showAd(revenueDelegate: BIDRevenueDelegate?, displayCallback: ((Any, Boolean, Error?) -> Unit)?): Boolean {
        // A repeated show fails at once, and the caller's own callback is invoked directly because
        // the stored displayCallback belongs to the first show.
        if (shown) {
            val error = Throwable("Ad is already shown")
            displayCallback?.invoke(this, false, Error(error))
            onFailedToDisplay(Error(error.message))
            return false
        }
        this.revenueDelegate = revenueDelegate
        shown = true
        this.displayCallback = displayCallback
        val view = eventDelegateRef?.get()?.viewForDisplayBanner()
        // A missing view skips placement, and only an explicit false from the delegate counts as
        // failure.
        if (view != null && showOnView(view) == false) {
            val error = Throwable("Failed to show on view")
            onFailedToDisplay(Error(error))
            return false
        }
        // Only an explicit false triggers onDisplay here; true or null leaves the delegate to
        // report the display itself.
        if (awaitShowReady() == false) {
            onDisplay()
        }
        return true
    }

    override fun onLoad() {
        BIDLog.d(logTag, "Did load ad")
        // The event delegate is told before the main-thread block updates loaded and lastError.
        eventDelegateRef?.get()?.bannerDidLoad(this, adInfo)
        dispatch_main {
            loaded = true

            lastError = null

            // The callback is copied and cleared before it is invoked, so a callback that starts
            // another load does not hit loadAlreadyStarted.
            val loadCallback = this.loadCallback
            this.loadCallback = null
            loadCallback?.invoke(true, null)
        }
    }

    override fun onFailedToLoad(error: Error) {
        BIDLog.d(logTag, "Did FAILED to load ad with error: ${error.message}")
        // Unlike onLoad, this runs on the caller's thread.
        lastError = error
        val loadCallback = this.loadCallback

        loaded = true
        this.loadCallback = null
        loadCallback?.invoke(false, error)
    }

    override fun onHide() {
        dispatch_main {
            // Dropping the bid stops later impressions and revenue from using its price.
            bid = null
            discardDelayed()
        }
    }

    override fun onDisplay() {
        dispatch_main {
            bid?.onImpression()
            adInfo?.ad = adapterDelegate?.nativeAdView()
            eventDelegateRef?.get()?.bannerDidDisplayAd(this@BannerAdapter, adInfo)

            // The Boolean is false on success and true on failure, and the callback is cleared so
            // it fires once.
            displayCallback?.invoke(this, false, null)
            displayCallback = null
        }
    }

    override fun onFailedToDisplay(error: Error) {
        dispatch_main {
            eventDelegateRef?.get()?.bannerDidFailToDisplayAd(this@BannerAdapter, adInfo, error)
            if (displayCallback != null) {
                displayCallback?.invoke(this, true, error)
                displayCallback = null
            }
        }
    }

    override fun onClick() {
        adInfo?.let {
            // Analytics is built lazily on the first click that has adInfo.
            initAnalytics(it)
            analytics?.trackClick(it.networkId, trackingParams())
        }
        dispatch_main {
            eventDelegateRef?.get()?.bannerDidClickAd(this, adInfo)
        }
    }

    override fun onRevenue(revenue: Double?, precision: String?) {
        val data = RevenueAdInfo().apply {
            networkId = adInfo?.networkId
            networkName = adInfo?.networkId?.let { AdMediator.IdBuilder.nameOf(it) }
            adFormat = adInfo?.adFormat
            adTag = adInfo?.adTag
        }
        // The revenue data is built before this check but is discarded when there is no delegate.
        if (revenueDelegate == null) return
        when {
            // For example, revenue 0.5 with no precision gives "BID" if a bid is held, else "CPM".
            // With no revenue, a bid price of 2.0 gives 0.002 "BID", a rate of 3.0 gives 0.003
            // "RATE", and neither gives 0.0 "RATE".
            revenue != null && precision != null -> {
                data.also {
                    it.revenue = revenue
                    it.precision = precision
                }
            }
            revenue != null && precision == null -> {
                data.also {
                    it.revenue = revenue
                    it.precision = if (bid != null) "BID" else "CPM"
                }
            }
            else -> {
                if (bid?.price != null) {
                    data.revenue = bid?.price?.let { it / 1000 } ?: 0.0
                    data.precision = "BID"
                } else {
                    data.revenue = rate?.let { it / 1000 } ?: 0.0
                    data.precision = "RATE"
                }
            }
        }
        revenueDelegate?.didAdRevenue(data)

    }

    override fun trackingParams(): Map<String, Any> {
        // Revenue from the delegate takes precedence. Otherwise the bid price, then the rate,
        // divided by 1000 is used, and adInfo's revenue fields are updated as a side effect.
        var revenue: Double? = adapterDelegate?.revenue()
        val params = LinkedHashMap<String, Any>()
        // For example, a rate of 4.0 with no bid and no delegate revenue yields ecpm "4.0",
        // revenuePrecision "RATE" and revenue 0.004.
        rate?.let {
            params["ecpm"] = it.toString()
        }
        if (revenue == null) {
            when {
                bid?.price != null -> {
                    adInfo?.revenuePrecision = "BID"
                    params["revenuePrecision"] = "BID"
                    revenue = bid?.price?.div(1000.0)
                }
                // With no bid price and no rate, no revenue or precision key is added.
                rate == null -> {
                    revenue = null
                }
                else -> {
                    adInfo?.revenuePrecision = "RATE"
                    params["revenuePrecision"] = "RATE"
                    revenue = rate?.div(1000.0)
                }
            }
        }
        revenue?.let {
            adInfo?.revenue = it
            params["revenue"] = it
        }
        return params
    }
}
