package io.renreria.sdk.adapters

import android.app.Activity
import android.os.Looper
import io.renreria.sdk.AdFormat
import io.renreria.sdk.Errors
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.api.AdTagParameters
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import io.renreria.sdk.utils.Lambda
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

class NetworkAdapter(uid: Int?, name: String?, slug: String?, networkSettings: NetworkSettings?) : BIDNetworkAdapterProtocol {
    private var delegate: BIDNetworkAdapterDelegateProtocol? = null
    private var initializationInProgress: Boolean = false
    private var initializationWaiters: ArrayList<Lambda>? = null
    var name: String? = null
    var slug: String? = null
    var accountId: String? = null
    var uid: Int? = null
    var iTagParam: ArrayList<AdTagParameters>? = null
    var rTagParam: ArrayList<AdTagParameters>? = null

    /**
     * Picks rTagParam for rewarded formats, else iTagParam; null if the list is missing, throws if
     * index is out of range.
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

    fun initializeSDK(activity: Activity, enableLogging: Boolean, testMode: Boolean) {
        // Skipped while initializing or once initialized; logging and testing are enabled before
        // the delegate's initializeSDK.
        if (initializationInProgress || isInitialized(activity)) return
        if (enableLogging) {
            this.delegate?.enableLogging(activity)
        }
        if (testMode) {
            this.delegate?.enableTesting()
        }
        this.delegate?.initializeSDK(activity)
    }


    fun isInitialized(activity: Activity): Boolean {
        return this.delegate?.isInitialized(activity) ?: false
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
            // A weak reference, so the queued call does not keep the adapter alive.
            val weakSelf = WeakReference(this)
            dispatch_main {
                weakSelf.get()?.onInitializationComplete(initialized, error)
            }
            return
        }
        // Cleared before firing, so waitInitialization called from a waiter dispatches directly
        // instead of adding to the list being iterated.
        this.initializationInProgress = false
        this.lastInitializationError = error
        this.initializationWaiters?.forEach { waiter ->
            waiter.fire()
        }
        // Later waitInitialization calls see the flag false and dispatch immediately.
        this.initializationWaiters = null
    }

    /**
     * Queued while initialization runs; otherwise fired on a later main-thread turn, whether or
     * not initialization ever ran or succeeded.
     */
    fun waitInitialization(onComplete: (Boolean, Error?) -> Unit): Lambda {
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

    fun enableTesting() {
        this.delegate?.enableTesting()
    }

    companion object {
        private const val LOG_TAG = "Adapter"
        /**
         * One adapter per uid, shared across all calls in the process.
         */
        private val alreadyCreatedAdapters = mutableMapOf<Int, NetworkAdapter>()

        /**
         * Returns null without uid or accountId; a cached uid returns the earlier adapter and
         * ignores these settings.
         */
        fun networkWithSettings(appid: String, settings: NetworkSettings): NetworkAdapter? {
            if (settings.uid == null) {
                println("$LOG_TAG - ERROR creating adapter ${settings.name}. Unsupported UID: ${settings.uid}")
                return null
            }
            if (settings.accountId == null) {
                println("$LOG_TAG - ERROR creating adapter /${settings.uid}.${settings.name}/. Empty AccountId: ${settings.accountId}")
                return null
            }
            if (alreadyCreatedAdapters.contains(settings.uid)) {
                return alreadyCreatedAdapters[settings.uid]
            }
            val adapter = NetworkAdapter(settings.uid, settings.name, settings.slug, settings)
            // Throws Errors.unknownNetworkId when the factory has nothing for this uid.
            val adapterDelegate = settings.uid?.let { uid ->
                NetworkSdkFactory.create(uid)
            } ?: throw Errors.unknownNetworkId
            adapter.name = settings.name
            adapter.uid = settings.uid
            adapter.accountId = settings.accountId
            adapter.slug = settings.slug
            adapter.iTagParam = settings.iTagParam
            adapter.rTagParam = settings.rTagParam
            val delegate = adapterDelegate.bidSDK(adapter, config = adapter.accountId)
            adapter.delegate = delegate
            // Cached only after the delegate is attached, so the throw above leaves no entry.
            settings.uid?.let { uid ->
                alreadyCreatedAdapters[uid] = adapter
            }
            return adapter
        }

    }
}
