package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.AdapterDelegateFactory
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDFullscreenDelegate
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BidMethodFactory
import io.renreria.sdk.RenreriaErrors
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.PrebidBidRequester
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.CancelTask
import io.renreria.sdk.utils.TimeoutTask
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

/**
 * Smart banner adapter that delegates to the SDK adapter created by the adapter delegate factory.
 * Actual loading starts once the SDK initialization has reported its result.
 *
 * A single adapter is cached per combination of uid, adTag and in-app bidding flag.
 */
class BannerSmartAdapter(
    val uid: Int,
    val bannerFormat: AdFormat,
    val name: String?,
    override val adTag: String?,
    val initSDK: ((Boolean, Error?) -> Unit) -> CancelTask?,
    val slug: String?,
    val price: Double?,
    val bidParam: String?,
    val bidExtra: String?,
    val inAppBidding: Boolean?,
    private val adapterDelegateFactory: AdapterDelegateFactory,
) : AdNetwork, InitSdkCallback {

    var loadingAdapter: BannerAdapter? = BannerAdapter()

    var showingAdapter: BannerAdapter? = null

    /**
     * Any format that is neither 320x50 nor 300x250 is named as 728x90.
     */
    val displayName: String = when {
        bannerFormat.isBanner_320x50 -> "Banner 320x50 SmartAdapter"
        bannerFormat.isBanner_300x250 -> "Banner 300x250 SmartAdapter"
        else -> "Banner 728x90 SmartAdapter"
    }

    private fun isAdapterIdle(): Boolean {
        return loadingAdapter?.isLoading() != true
    }

    /**
     * Returns null when the factory yields no delegate. Registering this object as the release
     * listener lets onAdapterReleased clear the matching slot.
     */
    private fun createAdapter(): BannerAdapter? {
        val adapter = BannerAdapter()
        val delegate = adapterDelegateFactory.createDelegate(adapter, adTag, bannerFormat, price)
            ?: return null

        adapter.setDelegate(delegate)
        adapter.setPrice(price)
        adapter.setReleaseListener(this)
        return adapter
    }

    /**
     * The comparison happens right away, but the slot is cleared later on the main thread.
     */
    override fun onAdapterReleased(target: Any) {
        if (loadingAdapter == target) {
            dispatch_main { loadingAdapter = null }
        }

        if (showingAdapter == target) {
            dispatch_main { showingAdapter = null }
        }
    }

    override fun loadBanner(
        timeout: Double,
        delegate: Any?,
        topActivity: WeakReference<Activity>?,
        bid: RenreriaBid?,
        trackingParams: AdInfo?,
        completion: (Any?, String?, Error?) -> Unit
    ) {
        // Only one load runs per instance at a time. A second call completes at once with the
        // ignore error and leaves the running session alone.
        if (!isAdapterIdle()) {
            BIDLog.d(displayName, "IGNORE load banner ad. Another ad is already loading")
            completion(null, adTag, RenreriaErrors.ignoreFullscreenLoadError())
            return
        }

        // The session builds its own adapter through the delegate factory. It is null when the
        // factory returns no delegate, and the safe calls then skip it.
        val session = Session(this, false, null)

        trackingParams?.setAdTag(this@BannerSmartAdapter.adTag)

        // This cast throws if delegate is null or is not a WeakReference.
        val currDelegate = delegate as WeakReference<*>
        val fullscreenDelegate = WeakReference(currDelegate.get() as? BIDFullscreenDelegate)
        session.adapter?.let { adapter ->
            adapter.setEventDelegate(WeakReference(currDelegate.get() as? BIDBannerEventDelegate))
        }

        session.adapter?.setAdInfo(trackingParams)

        // The timeout clears sdkInitTask, so an init result delivered after the timeout is
        // ignored.
        session.sdkInitTask = initSDK { readyValue, error ->
            if (session.sdkInitTask == null) {
                return@initSDK
            }

            if (!readyValue) {
                // SDK failed to initialize - fail the load
                session.timeout?.cancel()
                session.timeout = null
                completion(session.adapter, adTag, error)
                return@initSDK
            }

            try {
                attachAndLoad(session.adapter, topActivity?.get(), bid) { loadedAdapter, loadedAdTag, loadError ->
                    finishSession(session, completion, loadedAdapter, loadedAdTag, loadError) }
            } catch(err: Error) {
                completion(session.adapter, adTag, err)
                return@initSDK
            }

            // mark loading as started so that a timeout releases the adapter
            session.isStarted = true
        }

        // If the load or the init failure finishes first, this field is cleared, so a timeout that
        // fires anyway does nothing.
        session.timeout = TimeoutTask(
            timeout
        ) {
            if (session.timeout == null) {
                return@TimeoutTask
            }

            // Release the SDK initializer so it won't dispatch (possibly failed) SDK init result
            // to us anymore
            session.sdkInitTask?.cancel()
            session.sdkInitTask = null

            // If loading already started - release adapter
            if (session.isStarted) {
                releaseAdapter(session.adapter)
            }

            // Clearing the adapter marks the session as timed out for finishSession. An ad that
            // became ready in time is still reported as success.
            val adapter = session.adapter
            session.adapter = null
            if (adapter != null && adapter.isAdReady()) {
                completion(adapter, adTag, null)
                return@TimeoutTask
            }

            BIDLog.d(displayName, "FAILED to load banner ad with timeout")
            completion(adapter, adTag, RenreriaErrors.interstitialTimeoutError())
        }
    }

    private fun attachAndLoad(
        adapter: BannerAdapter?,
        activity: Activity?,
        bid: RenreriaBid?,
        completion: (Any?, String?, Error?) -> Unit
    ) {
        // Setting the loading slot here makes isAdapterIdle reject further loads until this
        // adapter stops loading.
        loadingAdapter = adapter
        // An Error is built even on success, with a null message in that case. finishSession
        // treats only a non-null message as a failure.
        adapter?.load(activity, bid) { loadedAdapter, loadError ->
            completion(loadedAdapter, adTag, Error(loadError?.message))
        }
    }

    override fun startBidding(
        timeout: Double,
        bidCompletion: (RenreriaBid?, Error?) -> Unit
    ): TimeoutTask? {
        var timer: TimeoutTask? = null
        var sdkInitBlock : CancelTask? = null

        sdkInitBlock = initSDK { readyValue, error ->
            if (sdkInitBlock == null) {
                return@initSDK
            }

            if (!readyValue) {
                // SDK initialisation failed. Simply complete the bidding
                bidCompletion(null, error)
                return@initSDK
            }

            // Reset the bid of the loading adapter (if any)
            loadingAdapter?.setBid(null)

            val method = BidMethodFactory.findByUid(uid)
            val context = if (adTag != null) BIDConfiguration.appContext() else null
            // A missing adTag or app context fails the bid right away instead of calling the
            // network.
            if (adTag == null || context == null) {
                val err = Error("${this.name} The bidding error is missing adtag or format.")
                bidCompletion(null, err)
                return@initSDK
            }

            val requester = PrebidBidRequester(uid)
            val loadBid = method?.bannerBidMethod
            // If uid has no bid method or no banner method, no request is made. The timer below is
            // then the only thing that completes the bid.
            loadBid?.invoke(
                context,
                requester,
                adTag,
                bidParam,
                bidExtra,
                bannerFormat,
                bidCompletion,
            )

            timer = TimeoutTask(timeout) {
                bidCompletion(null, RenreriaErrors.interstitialTimeoutError())
            }
        }

        return timer
    }

    override val cachePolicy: CachePolicy
        get() = CachePolicy.UseCacheAdElseLoad

    override val adapterId: Int
        get() = uid

    override fun name(): String = name ?: "Unnamed"

    override fun slug(): String = slug ?: "No slug"

    override val adFormat: AdFormat?
        get() = bannerFormat

    override val priceValue: Double
        get() = price ?: 0.0

    override val currentBid: RenreriaBid?
        get() = loadingAdapter?.currentBid()

    override fun showAd(
        topActivity: WeakReference<Activity>?,
        delegate: Any?,
        displayOptions: AdInfo?,
        completion: ((Any?, Boolean?, Error?) -> Unit)?
    ) {
        if (!isAdReady) {
            BIDLog.d(displayName, "show failed. not ready")
            throw RenreriaErrors.adNotReadyError()
        }

        // Move the loaded adapter to the showing slot
        showingAdapter = loadingAdapter
        loadingAdapter = null
        try {
            showingAdapter?.show(completion)
        } catch (err: Error) {
            BIDLog.d(displayName, "show failed to start. $err")
            this.showingAdapter = null
            throw err
        }
    }

    override fun resolveInAppBidding(): Boolean? {
        // A null result means in-app bidding is skipped for this adTag.
        return inAppBidding ?: run {
            BIDLog.e(
                displayName,
                "For the current adTag:$adTag the in-app bidding format could not be determined. It will be skipped."
            )
            null
        }
    }

    override val isBidderReady: Boolean
        get() = loadingAdapter?.isBidderReady() ?: false

    override val isAdReady: Boolean
        get() = loadingAdapter?.isAdReady() ?: false

    /**
     * Only the showing adapter is destroyed.
     */
    override fun destroy() {
        showingAdapter?.destroy()
    }

    val trackingParams: Map<String, Any>?
        get() = loadingAdapter?.trackingParams()

    private fun releaseAdapter(adapter: BannerAdapter?) {
        adapter?.release()
    }

    private class Session(
        banner: BannerSmartAdapter,
        var isStarted: Boolean,
        var sdkInitTask: CancelTask?
    ) {
        var adapter: BannerAdapter? = banner.createAdapter()
        var timeout: TimeoutTask? = null
    }

    companion object Factory {

        /**
         * The maps are held only weakly. After they are collected, get() returns null, lookups
         * miss, and a new adapter is built.
         */
        private val cache320x50: WeakReference<MutableMap<String, BannerSmartAdapter>> =
            WeakReference(mutableMapOf<String, BannerSmartAdapter>())

        private val cache300x250: WeakReference<MutableMap<String, BannerSmartAdapter>> =
            WeakReference(mutableMapOf<String, BannerSmartAdapter>())

        private val cache728x90: WeakReference<MutableMap<String, BannerSmartAdapter>> =
            WeakReference(mutableMapOf<String, BannerSmartAdapter>())


        fun create(
            uid: Int,
            bannerFormat: AdFormat,
            name: String?,
            adTag: String?,
            initSDK: ((Boolean, Error?) -> Unit) -> CancelTask?,
            slug: String?,
            price: Double?,
            bidParam: String?,
            bidExtra: String?,
            inAppBidding: Boolean?
        ): BannerSmartAdapter {
            val displayNameLocal = when {
                bannerFormat.isBanner_320x50 -> "Banner 320x50 SmartAdapter"
                bannerFormat.isBanner_300x250 -> "Banner 300x250 SmartAdapter"
                else -> "Banner 728x90 SmartAdapter"
            }

            val weakCache = when {
                bannerFormat.isBanner_320x50 -> cache320x50
                bannerFormat.isBanner_300x250 -> cache300x250
                else -> cache728x90
            }

            val cache = weakCache.get()
            // The key joins uid, adTag and the flag. For example, uid 5, no adTag and flag true
            // give "5,null,true".
            val cachedInstance = cache?.get("$uid,$adTag,$inAppBidding")
            if (cachedInstance != null) {
                return cachedInstance
            }

            // A cache hit returns before this check. Only new instances fail with
            // unknownNetworkIdException for an unknown uid.
            val delegateFactoryInstance = AdapterDelegateFactory.Registry.forUid(uid)
            if (delegateFactoryInstance != null) {
                val instance = BannerSmartAdapter(
                    uid, bannerFormat, name, adTag, initSDK, slug, price, bidParam, bidExtra, inAppBidding, delegateFactoryInstance,
                )

                val newCache = weakCache.get().let { registry ->
                    return@let registry ?: run {
                        val created = mutableMapOf<String, BannerSmartAdapter>()
                        WeakReference(created)
                        created
                    }
                }

                newCache["$uid,$adTag,$inAppBidding"] = instance

                WeakReference(newCache)

                return instance
            }

            BIDLog.d(
                displayNameLocal,
                "ERROR creating banner adapter. Adapter SDK not found for UID: $uid"
            )

            throw RenreriaErrors.unknownNetworkIdException()
        }

        private fun finishSession(
            session: Session,
            completion: (Any?, String?, Error?) -> Unit,
            loadedAdapter: Any?,
            loadedAdTag: String?,
            loadError: Error?
        )
        {
            // Clearing the flag means a timeout that still fires will not release an adapter whose
            // load has already finished.
            session.isStarted = false
            // The timeout nulls session.adapter, so a load result arriving after it is dropped and
            // completion is not called twice.
            if (session.adapter == null) {
                // Loading has already timed out. Do nothing
                return
            }

            session.timeout?.cancel()
            session.timeout = null
            // Every load result arrives wrapped in an Error, so success is recognised by a null
            // message, not by a null error.
            if (loadError?.message != null) {
                completion(session.adapter, loadedAdTag, loadError)
                return
            }

            completion(session.adapter, loadedAdTag, null)
        }
    }
}
