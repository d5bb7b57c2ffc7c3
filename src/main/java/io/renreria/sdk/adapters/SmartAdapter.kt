package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BIDRevenueDelegate
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.BidMethodRegistry
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.PrebidBidRequester
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.utils.Lambda
import io.renreria.sdk.utils.Timer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * Fullscreen (rewarded or interstitial) adapter that loads and shows ads through a network SDK.
 */

class SmartAdapter(
	val networkId: Int,
	isRewarded: Boolean,
	_adName: String?,
	_adTag: String?,
	private val _initSDK: (((Boolean, Error?) -> Unit) -> Lambda),
	_slug: String?,
	_mediation_bid_price: Double?,
	_placementId: String?,
	_creativeId: String?,
	_inAppBidding: Boolean?,
	_rate: Double?,
	private val adapterSdk: NetworkSdkFactory // handle adapter creation from outside
) : AdNetwork, IDiscardDelegate {
    @Suppress("WeakerAccess")
    companion object Factory {

	    /**
		 * Creates SmartAdapter or throws error.
		 *
		 * @param networkId network id for adapter. used to find correspondent adapter SDK factory
		 * @param isRewarded determines should created adapter be rewarded or interstitial
		 * @param _adName network name
		 * @param _adTag adunit for networks
		 * @param _initSDK network sdk initialization procedure
		 * @param _slug network slug
		 * @param _mediation_bid_price eCPM for this ad network
		 * @param _placementId the network placement identifier.
		 * @param _creativeId the creative identifier
		 * @param _inAppBidding `true` when in-app bidding is needed for network
		 * @param _rate the usage probability of the ad network.
		 */
	    internal fun create(
		    networkId: Int,
		    isRewarded: Boolean,
		    _adName: String?,
		    _adTag: String?,
		    _initSDK: (((Boolean, Error?) -> Unit) -> Lambda),
		    _slug: String?,
		    _mediation_bid_price: Double?,
		    _placementId: String?,
		    _creativeId: String?,
		    _inAppBidding: Boolean?,
		    _rate: Double?
	    ) : SmartAdapter {

		    val tag = if (isRewarded) "Reward SmartAdapter" else "Full SmartAdapter"

		    // An unknown network id throws before any adapter is built.
		    val adapterSDK = NetworkSdkFactory.forType(networkId)
				    ?: run {
					    val format = if (isRewarded) "Reward" else "Interstitial"
					    BIDLog.d(tag, "ERROR creating" + format + "adapter. Adapter SDK not found for UID: " + networkId)
					    throw AdErrors.unknownNetworkId
				    }

		    return SmartAdapter(
				    networkId,
				    isRewarded,
				    _adName,
				    _adTag,
				    _initSDK,
				    _slug,
				    _mediation_bid_price,
				    _placementId,
				    _creativeId,
				    _inAppBidding,
				    _rate,
				    adapterSdk = adapterSDK
		    )
	    }
    }

	/**
     * The logTag.
     */
	val logTag = if (isRewarded) "Reward SmartAdapter" else "Full SmartAdapter"
	/**
	 * Adapter for advertisement fetching
	 */
	private var loadedAd: FullscreenAdapter? = FullscreenAdapter()
	private var timeoutTask: Timer? = null

    /**
     * Creates ad to load from it
     *
     * @return FullscreenAdapter instance what will be used for ad loading
     */
    private fun createAdInstance() : FullscreenAdapter? {
	    val ad = FullscreenAdapter()
	    // A null delegate from the factory yields no ad. The listener is registered so
	    // discardDelayed can release this instance.
	    adapterSdk.createFullscreenAdapter(ad, _adTag, isRewarded, _mediation_bid_price)?.let {
		    ad.delegate = it
		    ad.rate = _mediation_bid_price
		    ad.addListener(this)
	    }?: return null
	    return ad
    }

	/**
	 * Starts loading the given ad; a busy-instance error drops it as the loaded ad
	 *
	 */
	private fun startLoading(loader: FullscreenAdapter?, activity: WeakReference<Activity>?, bid: RenreriaBid?, completion: (Any?, String?, Error?) -> Unit) {
		// The new attempt becomes loadedAd, and isIdle and isAdReady follow it from here on.
		loadedAd = loader
		loadedAd?.loadAsync(
			activity,
			bid
		) { ad: Any?, error: Error? ->
			if (error?.message == AdErrors.instanceBusy.message) {
				loadedAd = null
				completion(null, _adTag, error)
			} else {
				completion(ad, _adTag, error)
			}
		}
	}

	/**
	 * Checks if adapter is free to load other ads
	 *
	 * @return true if NO ad is loading now
	 */
	private val isIdle get() = loadedAd?.isLoading?.not() ?: true

	/**
	 * Destroys the currently loading or loaded ad in the parameter
	 *
	 * @param adapter The ad to release.
	 */
	private fun releaseAd(adapter: FullscreenAdapter?) {
		adapter?.cancelLoad()
	}

    /**
     * adapter name for logging and debug
     */
    private val _adName: String?
    /**
     * adtag provided into adapter constructor
     */
    private val _adTag: String?
    /**
     * represents ad type. If true - ad is rewarded, else - interstitial
     */
    private val isRewarded: Boolean
    /**
     * eCPM for this ad network or ad type
     */
    private val _mediation_bid_price: Double?
    private val _slug: String
    private val _placementId: String?
    private val _creativeId: String?
    private val _inAppBidding: Boolean?
    private val _rate: Double?
	private var shownAd: FullscreenAdapter? = null

    init {
		this.isRewarded = isRewarded
		this._adName = _adName
		this._adTag = _adTag
		this._mediation_bid_price = _mediation_bid_price
	    // A missing slug is replaced so slug() never returns null.
	    this._slug = _slug?: "No slug"
	    this._placementId = _placementId
	    this._creativeId = _creativeId
	    this._inAppBidding = _inAppBidding
	    this._rate = _rate
    }

	/**
	 * Cleanup is posted to the main thread. Only the slot still holding this exact instance when it
	 * runs is cleared.
	 */
	override fun discardDelayed(target: Any) {
		if (this.loadedAd == target) {
			dispatch_main {
				if (this.loadedAd != target) return@dispatch_main
				this.loadedAd?.destroyAd()
				this.loadedAd = null
			}
		}
		if (this.shownAd == target) {
			dispatch_main {
				if (this.shownAd != target) return@dispatch_main
				this.shownAd?.destroyAd()
				this.shownAd = null
			}
		}
	}

	/**
     * Dispatcher of ad loading.
     *
     * @param timeout loading timeout
     * @param userData implementation depended data to load
     * @param activity using activity to load in
     * @param bid bid to load ad from
     * @param config ad spot description
     * @param completion loading result closure
     */
	override fun loadAd(timeout: Double, userData: Any?, activity: WeakReference<Activity>?, bid: RenreriaBid?, config: AdInfo?, completion: (Any?, String?, Error?) -> Unit) {
        // A rate below 1 skips the load only when in-app bidding is explicitly false. Example:
        // rate 0.3 skips about 70% of calls. A null rate or a rate of 1 or more never skips.
        var shouldNotBeLoaded = false
        this._rate?.let {
	        if (it < 1 && this._inAppBidding == false) {
		        shouldNotBeLoaded = Random.nextDouble(0.0, 1.0) > it
		        if (shouldNotBeLoaded) {
			        BIDLog.d(this.logTag, "Ad network ignored by use rate")
			        completion(null, this._adTag, AdErrors.ignoredByRate)
			        return
		        }
	        }
        }
        // Only one load runs at a time. isIdle is true when there is no loadedAd or it is not
        // loading.
        if (!this.isIdle) {
	        val adType = if (this.isRewarded) "rewarded" else "interstitial"
	        BIDLog.d(this.logTag, "IGNORE load${adType}ad. Another ad is already loading")
	        completion(null, this._adTag, AdErrors.loadIgnored)
            return
        }
	    // LoadAttempt builds a fresh FullscreenAdapter up front. Its ad is null when the network
	    // factory returns no delegate.
	    val loadHolder = LoadAttempt(this)
	    config?.adTag = this._adTag
	    config?.ad = loadHolder.ad
	    loadHolder.ad?.adInfo = config
	    // Created before initialization starts, so an init result reported at once can cancel it.
	    loadHolder.timeoutTask =
		    Timer(timeout) { _ ->
			    loadHolder.timeoutTask ?: return@Timer

			    loadHolder.cancellable?.cancel()
			    loadHolder.cancellable = null

			    // an ad still loading at timeout gets its load cancelled
			    if (loadHolder.isLoading) {
				    this.releaseAd(loadHolder.ad)
			    }
			    // Detaching the ad means a load completion arriving later finds a null ad and
			    // reports the "Ad to load is null" error.
			    val ad = loadHolder.ad
				    loadHolder.ad = null
			    // An ad that became ready just before the timeout still counts as a success.
			    if (ad?.isReadyToShow == true) {
				    completion(ad, this._adTag, null)
			    } else {
				    ad?.destroyAd()
				    BIDLog.d(this.logTag, "FAILED to load fullscreen ad with timeout")
				    completion(ad, this._adTag, AdErrors.loadTimeout)
			    }
		    }
	    // The returned Lambda is kept so the timeout can abort an initialization that is
	    // still pending.
	    loadHolder.cancellable = this._initSDK(
		    LoadStarter(
			    loadHolder,
			    completion,
			    activity,
			    bid
		    )
											  )
    }

    /**
     * The main way to request a bid.
     *
     * @param timeout loading timeout
     * @param bidCompletion a bid and error closure
     *
     * @note bidCompletion may return either error or success
     */
    override fun requestBid(timeout: Double, bidCompletion: (RenreriaBid?, Error?) -> Unit): Timer? {
        // Any earlier bid timeout is cancelled, so at most one is pending. It is created before
        // the rate check so a task is returned even when the bid is skipped.
        this.timeoutTask?.cancel()
		this.timeoutTask = Timer(timeout) {
			bidCompletion(null, AdErrors.loadTimeout)
		}
        this._rate?.let {
            // Unlike loadAd, this rate check ignores the in-app bidding flag.
            val shouldNotBeLoaded = (it < 1) && (Random.nextDouble(0.0, 1.0) > it)
            if (shouldNotBeLoaded) {
	            BIDLog.d(this.logTag, "Ad network ignored by use rate")
	            bidCompletion(null, AdErrors.ignoredByRate)
                return this.timeoutTask
            }
        }
        this._initSDK initCompletion@{ init, initError ->
	        if (!init) {
		        bidCompletion(null, initError)
		        return@initCompletion
	        }
	        // If no network or bidding function is found, bidCompletion is not called here, and
	        // the timeout task reports instead.
	        val bidEntry = BidMethodRegistry.findNetwork(networkId = this.networkId)
	        val adTag = this._adTag
	        val applicationContext = BIDConfiguration.appContext
	        if (adTag != null && applicationContext != null) {
		        val bidRequester = PrebidBidRequester(this.networkId)
		        if (this.isRewarded) {
			        bidEntry?.bidRewarded?.let { biddingFunc ->
				        biddingFunc(applicationContext, bidRequester, adTag, _placementId, _creativeId, AdFormat.rewarded, bidCompletion)
			        }
		        } else {
			        bidEntry?.bidFullscreen?.let { biddingFunc ->
				        biddingFunc(applicationContext, bidRequester, adTag, _placementId, _creativeId, AdFormat.interstitial, bidCompletion)
			        }
		        }
	        } else {
		        bidCompletion(null, Error("${this._adName} The bidding error is missing adtag or format."))
	        }
        }
		return this.timeoutTask
    }

    /**
     * This becomes false after show, because show clears loadedAd.
     */
    override fun isAdReady() = this.loadedAd?.isReadyToShow ?: false

    override fun hasShowCallback() = this.loadedAd?.shouldWaitForDisplay() ?: false

    fun clearBids() {
	    this.loadedAd?.clearBid()
		this.shownAd?.clearBid()
    }

	override fun destroy() {
		this.loadedAd?.destroyAd()
	}

	/**
     * Completion of the network SDK initialization; starts loading the ad when it succeeded.
     */
	inner class LoadStarter(val loadHolder: LoadAttempt,
	                        private val completion: (Any?, String?, Error?) -> Unit,
	                        val activity: WeakReference<Activity>?,
	                        private val bid: RenreriaBid?
	) : (Boolean, Error?) -> Unit {
		override fun invoke(didInitSDK: Boolean, initSDKError: Error?) {
			// The timeout is cancelled and cleared so it cannot also report a result for a failed
			// initialization.
			if (!didInitSDK) {
				loadHolder.cancellable = null
				loadHolder.timeoutTask?.cancel()
				loadHolder.timeoutTask = null
				loadHolder.ad = null

				val message = "failed to init sdk $initSDKError"
				BIDLog.d(logTag, message)
				completion(null, _adTag, initSDKError?: Error(message))
				return
			}

			loadHolder.cancellable = null

			// isLoading is set before loading starts, so a timeout firing meanwhile cancels the
			// load.
			dispatch_main {
				loadHolder.isLoading = true
				startLoading(
						loadHolder.ad,
						activity,
						bid,
						LoadCompletion(loadHolder, completion)
				)
			}
		}
	}

	/**
	 * Holds the state of a single loadAd call, shared by the init callback, the timeout and
	 * LoadCompletion.
	 */
	class LoadAttempt(private val adapter: SmartAdapter) {
		var isLoading = false
		var ad: FullscreenAdapter? = null
		var cancellable: Lambda? = null
		var timeoutTask: Timer? = null

		init {
			ad = this.adapter.createAdInstance()
		}
	}

	/**
     * Dispatcher of fullscreen showing.
     *
     * @param userData implementation depended data to show with
     * @param revenueDelegate delegate to receive impression related events from network
     * @param activity activity weak reference to show in
     * @param completion result closure (result is optional just for unified type)
     *
     * @throws Error if the ad is not ready or failed to start showing
     */
	override fun show(activity: WeakReference<Activity>?, userData: Any?, revenueDelegate: BIDRevenueDelegate?, config: AdInfo?, completion: ((Any?, Boolean?, Error?) -> Unit)?) {
        if (!isAdReady()) {
	        BIDLog.d(this.logTag, "show failed. not ready")
			throw AdErrors.adNotReady
        }
        // Moving the ad to shownAd frees loadedAd, so a new load may start while this one shows.
        val adToShow = this.loadedAd
	    this.shownAd = adToShow
        this.loadedAd = null

        try {
	        adToShow!!.startShow(userData, revenueDelegate, activity?.get(), config, completion)
        } catch (error: Error) {
	        BIDLog.d(this.logTag, "show failed to start. $error")
            // On a failed start, loadedAd is not restored, so the ad cannot be shown again.
            this.shownAd = null

            throw error
        }
    }

    fun getTrackingParams() = this.loadedAd?.trackingParams()

    /**
     * Only the one network name matched here may load when the cache is empty.
     */
    override fun cachePolicy() = if (this._adName == "Smaato") CachePolicy.UseCacheAdElseLoad else CachePolicy.UseCacheAdDontLoad

    override fun name() = this._adName ?: "Unnamed"

    override fun networkId() = this.networkId

    override fun slug() = this._slug

    fun getTag() = this._adTag

    override fun getFormat() = if (this.isRewarded) AdFormat.rewarded else AdFormat.interstitial

    /**
     * A missing price reads as 0.
     */
    override fun price() = this._mediation_bid_price ?: 0.0

    /**
     * This falls back to the shown ad's bid once the loaded ad has moved to shownAd.
     */
    override fun bid() = this.loadedAd?.bid ?: shownAd?.bid

    /**
     * A null flag is logged as an error and passed on as null.
     */
    override fun isBidding() = this._inAppBidding ?: run {
	    BIDLog.e(
		    this.logTag,
		    "For the current adTag:${this._adTag} the in-app bidding format could not be determined. It will be skipped."
				    )
	    null
    }

    fun getRate() = this._rate
}
