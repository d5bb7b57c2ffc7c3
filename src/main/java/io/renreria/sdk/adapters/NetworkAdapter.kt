/*
 * Wraps one ad network's SDK behind an adapter object. create fills its credentials, tag lists and
 * placements from network settings, gets a delegate from NetworkSdkFactory and caches the adapter
 * by network id. initialize, enableLogging and sharedSDK forward to that delegate, using the app
 * context from BIDConfiguration. The delegate reports back through onInitializationStart and
 * onInitializationComplete, which open and then drain a list of waiting load callbacks.
 */
package io.renreria.sdk.adapters

import android.os.Looper
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdErrors
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.BidMethodRegistry
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import io.renreria.sdk.utils.Lambda
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

class NetworkAdapter(uid: Int?, name: String?, slug: String?, networkSettings: NetworkSettings?) : BIDNetworkAdapterProtocol {
    /**
     * Set only by create, from the factory; while it is null every forwarding call does nothing or
     * returns null or false.
     */
    private var delegate: BIDNetworkAdapterDelegateProtocol? = null
    private var initializationInProgress: Boolean = false
    /**
     * Non-null only from onInitializationStart until onInitializationComplete finishes; load
     * appends to it only while the in-progress flag is set.
     */
    private var initializationWaiters: ArrayList<Lambda>? = null
    var name: String? = null
    var slug: String? = null
    var accountId: String? = null
    var appKey: String? = null
    var networkId: Int? = null
    var consent: BIDConsent? = null
    /**
     * iTagParam and rTagParam are the settings' interstitial and rewarded tag lists, which
     * ecpmForFormat and adTag index directly.
     */
    var iTagParam: ArrayList<AdTagParameters>? = null
    var rTagParam: ArrayList<AdTagParameters>? = null

    /**
     * fullscreenAds holds the interstitial and rewarded placements, bannerAds those of the three
     * banner sizes; each placement carries the format it serves.
     */
    var fullscreenAds: ArrayList<Placement>? = null
    var bannerAds: ArrayList<Placement>? = null

    /**
     * Any non-rewarded format, banners included, reads the interstitial list. A null list gives
     * null, and an index outside the chosen list makes get throw.
     */
    fun ecpmForFormat(format: AdFormat, index: Int): Double? {
        var ecpm: Double? = null
        if (format.isRewarded) {
            this.rTagParam?.get(index)?.let {
                ecpm = it.ecpm
            }
        } else {
            this.iTagParam?.get(index)?.let {
                ecpm = it.ecpm
            }
        }
        return ecpm
    }

    /**
     * Uses the same list choice as ecpmForFormat, but driven by a Boolean: false reads iTagParam
     * and true reads rTagParam.
     */
    fun adTag(isReward: Boolean, index: Int): String? {
        var adTag: String? = null
        if (!isReward) {
            this.iTagParam?.get(index)?.let {
                adTag = it.adTag
            }
        } else {
            this.rTagParam?.get(index)?.let {
                adTag = it.adTag
            }
        }
        return adTag
    }

    fun sharedSDK(): Any? {
        this.delegate?.let {
            return it.sharedSDK()
        }
        return null
    }

    /**
     * Skipped while initializing or once initialized. Logging and testing are enabled before, by
     * enableLogging and enableTestMode.
     */
    fun initialize() {
        val context = BIDConfiguration.appContext ?: return
        // Without an app context nothing runs. The in-progress flag is set only by
        // onInitializationStart, so a second call made before that callback arrives is not stopped
        // by it.
        if (initializationInProgress || isInitialized()) return
        this.delegate?.initializeSDK(context)
    }

    /**
     * Starts initialization if it has not run yet, so a waterfall entry can load from this network.
     */
    fun prepare() {
        initialize()
    }

    fun enableLogging() {
        val context = BIDConfiguration.appContext ?: return
        this.delegate?.enableLogging(context)
    }

    fun isInitialized(): Boolean {
        val context = BIDConfiguration.appContext ?: return false
        return this.delegate?.isInitialized(context) ?: false
    }

    override fun initializationInProgress(): Boolean {
        return this.initializationInProgress
    }

    override fun onInitializationStart() {
        this.initializationInProgress = true
        this.initializationWaiters = arrayListOf()
    }

    override fun onInitializationComplete(initialized: Boolean, error: String?) {
        // Waiters are always fired on the main thread
        if (!Looper.getMainLooper().isCurrentThread) {
            val weakSelf = WeakReference(this)
            dispatch_main {
                weakSelf.get()?.onInitializationComplete(initialized, error)
            }
            return
        }
        // Cleared before firing, so load called from a waiter dispatches directly
        // instead of adding to the list being iterated.
        this.initializationInProgress = false
        this.lastInitializationError = error
        this.initializationWaiters?.forEach { waiter ->
            waiter.fire()
        }
        // Later load calls see the flag false and dispatch immediately.
        this.initializationWaiters = null
    }

    /**
     * Returns the wrapped callback as a handle. Example: a call made between start and complete
     * leaves the lambda waiting in the list, while a call made before start or after complete
     * posts it to the main thread at once.
     */
    fun load(onComplete: (Boolean, Error?) -> Unit): Lambda {
        val lambda = Lambda(onComplete)
        if (this.initializationInProgress) {
            this.initializationWaiters?.add(lambda)
        } else {
            dispatch_main {
                lambda.fire()
            }
        }
        return lambda
    }

    private var lastInitializationError: String? = null

    fun enableTestMode() {
        this.delegate?.enableTesting()
    }

    companion object {
        private const val LOG_TAG = "Adapter"
        /**
         * Holds one adapter per network id for the life of the process; an entry is added only
         * after the delegate exists.
         */
        private val alreadyCreatedAdapters = mutableMapOf<Int, NetworkAdapter>()

        fun create(settings: NetworkSettings, consent: BIDConsent?): NetworkAdapter? {
            if (settings.networkId == null) {
                println("$LOG_TAG - ERROR creating adapter ${settings.networkName}. Unsupported UID: ${settings.networkId}")
                return null
            }
            if (settings.sdkKey == null) {
                println("$LOG_TAG - ERROR creating adapter /${settings.networkId}.${settings.networkName}/. Empty AccountId: ${settings.sdkKey}")
                return null
            }
            // A repeated id returns the cached adapter unchanged and ignores the new settings and
            // consent.
            if (alreadyCreatedAdapters.contains(settings.networkId)) {
                return alreadyCreatedAdapters[settings.networkId]
            }
            val adapter = NetworkAdapter(settings.networkId, settings.networkName, settings.slug, settings)
            // Throws AdErrors.unknownNetworkId when the factory has nothing for this uid.
            val factory = settings.networkId?.let { uid ->
                NetworkSdkFactory.forType(uid)
            } ?: throw AdErrors.unknownNetworkId
            adapter.name = settings.networkName
            adapter.networkId = settings.networkId
            adapter.accountId = settings.sdkKey
            adapter.appKey = settings.appKey
            adapter.consent = consent
            adapter.slug = settings.slug
            adapter.iTagParam = settings.interstitials
            adapter.rTagParam = settings.rewarded
            // Example: two interstitial tags and one rewarded tag give fullscreenAds three
            // entries, with the rewarded one at index 2, while rTagParam holds it at index 0.
            adapter.fullscreenAds = placements(settings.interstitials, AdFormat.interstitial)
            adapter.fullscreenAds?.addAll(placements(settings.rewarded, AdFormat.rewarded))
            adapter.bannerAds = placements(settings.banner320x50, AdFormat.banner_320x50)
            adapter.bannerAds?.addAll(placements(settings.banner300x250, AdFormat.banner_300x250))
            adapter.bannerAds?.addAll(placements(settings.banner728x90, AdFormat.banner_728x90))
            // The key of the settings is the network's second credential, its app signature.
            adapter.delegate = factory.createNetworkAdapter(adapter, adapter.accountId, null, adapter.appKey)
            // Registration and caching come after the factory lookup, so an unknown id throws
            // without leaving a cache entry.
            BidMethodRegistry.registerNetwork(adapter.networkId)
            settings.networkId?.let { uid ->
                alreadyCreatedAdapters[uid] = adapter
            }
            return adapter
        }

        /**
         * Builds a new list even when tags is null, so fullscreenAds and bannerAds are empty, not
         * null, after create.
         */
        private fun placements(tags: ArrayList<AdTagParameters>?, format: AdFormat): ArrayList<Placement> {
            val list = ArrayList<Placement>()
            tags?.forEach { list.add(Placement(it.adTag, it.ecpm, it.isInAppBidding, format)) }
            return list
        }

    }
}

/**
 * One ad unit of a network. isInAppBidding is true for an in-app bidding placement (iab 1).
 */
class Placement(val adUnit: String?, val price: Double?, val isInAppBidding: Boolean?, val format: AdFormat?)
