package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BIDRevenueDelegate
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.BidMethodRegistry
import io.renreria.sdk.AdErrors
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.PrebidBidRequester
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.Lambda
import io.renreria.sdk.utils.Timer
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
    val adTag: String?,
    val initSDK: ((Boolean, Error?) -> Unit) -> Lambda?,
    val slug: String?,
    val price: Double?,
    val bidParam: String?,
    val bidExtra: String?,
    val inAppBidding: Boolean?,
    private val adapterDelegateFactory: NetworkSdkFactory,
) : AdNetwork, IDiscardDelegate {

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
        return loadingAdapter?.isLoading != true
    }

    /**
     * Returns null when the factory yields no delegate. Registering this object as the release
     * listener lets discardDelayed clear the matching slot.
     */
    private fun createAdapter(): BannerAdapter? {
        val adapter = BannerAdapter()
        val delegate = adapterDelegateFactory.createBannerAdapter(adapter, adTag, bannerFormat, price)
            ?: return null

        adapter.adapterDelegate = delegate
        adapter.rate = price
        adapter.addListener(this)
        return adapter
    }

    /**
     * The comparison happens right away and again when the slot is cleared later on the main thread.
     */
    override fun discardDelayed(target: Any) {
        if (loadingAdapter == target) {
            dispatch_main { if (loadingAdapter == target) loadingAdapter = null }
        }

        if (showingAdapter == target) {
            dispatch_main { if (showingAdapter == target) showingAdapter = null }
        }
    }

    override fun loadAd(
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
            completion(null, adTag, AdErrors.loadIgnored)
            return
        }

        // The session builds its own adapter through the delegate factory. It is null when the
        // factory returns no delegate, and the safe calls then skip it.
        val session = Session(this, false, null)

        trackingParams?.adTag = adTag

        // This cast throws if delegate is null or is not a WeakReference.
        val delegateRef = delegate as WeakReference<*>
        session.adapter?.let { adapter ->
            adapter.eventDelegateRef = WeakReference(delegateRef.get() as? BIDBannerEventDelegate)
        }

        session.adapter?.adInfo = trackingParams

        // Created before initialization starts, so an init result reported at once can cancel it. If
        // the load or the init failure finishes first, this field is cleared, so a timeout that
        // fires anyway does nothing.
        session.timeout = Timer(
            timeout
        ) {
            if (session.timeout == null) {
                return@Timer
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
            if (adapter != null && adapter.isAdReady) {
                completion(adapter, adTag, null)
                return@Timer
            }

            BIDLog.d(displayName, "FAILED to load banner ad with timeout")
            completion(adapter, adTag, AdErrors.loadTimeout)
        }

        // The timeout cancels sdkInitTask, so an init result delivered after the timeout is
        // ignored.
        session.sdkInitTask = initSDK { isInitialized, error ->
            if (!isInitialized) {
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
                session.timeout?.cancel()
                session.timeout = null
                completion(session.adapter, adTag, err)
                return@initSDK
            }

            // mark loading as started so that a timeout releases the adapter
            session.isStarted = true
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
        adapter?.startLoad(activity, bid) { loadedAdapter, loadError ->
            completion(loadedAdapter, adTag, loadError)
        }
    }

    override fun requestBid(
        timeout: Double,
        bidCompletion: (RenreriaBid?, Error?) -> Unit
    ): Timer? {
        // Created before it is returned, so the caller can cancel it once the bid completes.
        val timer = Timer(timeout) {
            bidCompletion(null, AdErrors.loadTimeout)
        }
        initSDK { isInitialized, error ->
            if (!isInitialized) {
                // SDK initialisation failed. Simply complete the bidding
                bidCompletion(null, error)
                return@initSDK
            }

            // Reset the bid of the loading adapter (if any)
            loadingAdapter?.clearBid()

            val bidEntry = BidMethodRegistry.findNetwork(uid)
            val context = if (adTag != null) BIDConfiguration.appContext else null
            // A missing adTag or app context fails the bid right away instead of calling the
            // network.
            if (adTag == null || context == null) {
                val err = Error("${this.name} The bidding error is missing adtag or format.")
                bidCompletion(null, err)
                return@initSDK
            }

            val requester = PrebidBidRequester(uid)
            val loadBid = bidEntry?.bidBanner
            // If uid has no bid method or no banner method, no request is made. The timer above is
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
        }

        return timer
    }

    override fun cachePolicy(): CachePolicy = CachePolicy.UseCacheAdElseLoad

    override fun networkId(): Int = uid

    override fun name(): String = name ?: "Unnamed"

    override fun slug(): String = slug ?: "No slug"

    override fun getFormat(): AdFormat? = bannerFormat

    override fun price(): Double = price ?: 0.0

    override fun bid(): RenreriaBid? = loadingAdapter?.bid

    override fun hasShowCallback(): Boolean = loadingAdapter?.awaitShowReady() ?: false

    override fun show(
        topActivity: WeakReference<Activity>?,
        delegate: Any?,
        revenueDelegate: BIDRevenueDelegate?,
        displayOptions: AdInfo?,
        completion: ((Any?, Boolean?, Error?) -> Unit)?
    ) {
        if (!isAdReady()) {
            BIDLog.d(displayName, "show failed. not ready")
            throw AdErrors.adNotReady
        }

        // Move the loaded adapter to the showing slot
        showingAdapter = loadingAdapter
        loadingAdapter = null
        try {
            showingAdapter?.showAd(revenueDelegate, completion)
        } catch (err: Error) {
            BIDLog.d(displayName, "show failed to start. $err")
            this.showingAdapter = null
            throw err
        }
    }

    override fun isBidding(): Boolean? {
        // A null result means in-app bidding is skipped for this adTag.
        return inAppBidding ?: run {
            BIDLog.e(
                displayName,
                "For the current adTag:$adTag the in-app bidding format could not be determined. It will be skipped."
            )
            null
        }
    }

    override fun isAdReady(): Boolean = loadingAdapter?.isAdReady ?: false

    /**
     * Only the showing adapter is destroyed.
     */
    override fun destroy() {
        showingAdapter?.destroyAdapter()
    }

    val trackingParams: Map<String, Any>?
        get() = loadingAdapter?.trackingParams()

    private fun releaseAdapter(adapter: BannerAdapter?) {
        adapter?.markCancelled()
    }

    private class Session(
        banner: BannerSmartAdapter,
        var isStarted: Boolean,
        var sdkInitTask: Lambda?
    ) {
        var adapter: BannerAdapter? = banner.createAdapter()
        var timeout: Timer? = null
    }

    companion object Factory {

        /**
         * The maps are held only weakly. After they are collected, get() returns null, lookups
         * miss, and a new adapter is built into a new map that takes the old one's place.
         */
        private var cache320x50: WeakReference<MutableMap<String, BannerSmartAdapter>> =
            WeakReference(mutableMapOf<String, BannerSmartAdapter>())

        private var cache300x250: WeakReference<MutableMap<String, BannerSmartAdapter>> =
            WeakReference(mutableMapOf<String, BannerSmartAdapter>())

        private var cache728x90: WeakReference<MutableMap<String, BannerSmartAdapter>> =
            WeakReference(mutableMapOf<String, BannerSmartAdapter>())


        fun create(
            uid: Int,
            bannerFormat: AdFormat,
            name: String?,
            adTag: String?,
            initSDK: ((Boolean, Error?) -> Unit) -> Lambda?,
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
            val delegateFactoryInstance = NetworkSdkFactory.forType(uid)
            if (delegateFactoryInstance != null) {
                val instance = BannerSmartAdapter(
                    uid, bannerFormat, name, adTag, initSDK, slug, price, bidParam, bidExtra, inAppBidding, delegateFactoryInstance,
                )

                val newCache = weakCache.get().let { registry ->
                    return@let registry ?: run {
                        val created = mutableMapOf<String, BannerSmartAdapter>()
                        created
                    }
                }

                newCache["$uid,$adTag,$inAppBidding"] = instance

                val stored = WeakReference(newCache)
                when {
                    bannerFormat.isBanner_320x50 -> cache320x50 = stored
                    bannerFormat.isBanner_300x250 -> cache300x250 = stored
                    else -> cache728x90 = stored
                }

                return instance
            }

            BIDLog.d(
                displayNameLocal,
                "ERROR creating banner adapter. Adapter SDK not found for UID: $uid"
            )

            throw AdErrors.unknownNetworkId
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
            if (loadError != null) {
                completion(session.adapter, loadedAdTag, loadError)
                return
            }

            completion(session.adapter, loadedAdTag, null)
        }
    }
}
