package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.adapters.NetworkSettings
import io.renreria.sdk.utils.ActivityLifecycleTracker

class BIDConfiguration {

    /**
     * These fields are process-wide and shared by every BIDConfiguration. Only test mode, logging,
     * the custom URL and network settings belong to one instance.
     */
    companion object {
        /**
         * The application context, set by init when the SDK starts.
         */
        var appContext: Context? = null
            private set
        private var storeUrl: String? = null
        /**
         * The publisher id passed to RenreriaAds.start.
         */
        var pubid: String? = null
            internal set
        /**
         * Set once mediation has started. Ads created before that wait for "network_start".
         */
        var isStarted = false
            internal set
        /**
         * True while no activity of the app is started.
         */
        var isInBackground = false
            internal set

        fun init(context: Context) {
            // Keeping the application context rather than the caller's context stops this static
            // field from holding an Activity alive.
            appContext = context.applicationContext
            ActivityLifecycleTracker(context)
        }

        fun getStoreUrl() : String? {
            return  storeUrl
        }

        /**
         * The configuration passed to RenreriaAds.start, or null before it.
         */
        fun current(): BIDConfiguration? {
            return RenreriaAds.config
        }

        fun bundleId(): String? {
            return appContext?.packageName
        }

        /**
         * No setting turns this on, so the cache always schedules its retries.
         */
        fun isTestModeMaxCacheNeeded(): Boolean {
            return false
        }
    }

    private val TAG = "BIDConfiguration"

    private var testMode: Boolean = false

    private var logging: Boolean = false

    internal fun testMode(): Boolean {
        return testMode
    }

    internal fun logsEnabled(): Boolean {
        return logging
    }

    private var waterfallCustomURL: String? = null

    /**
     *  Sets the url of a custom server to load the waterfall config from.
     */
    fun setWaterfallCustomURL(url: String) {
        waterfallCustomURL = url
    }

    fun getWaterfallCustomURL(): String? {
        return waterfallCustomURL
    }

    /**
     * Enabling test mode in SDK
     */
    fun enableTestMode() {
        testMode = true
    }

    /**
     * Enabling logging to allow SDK print logs in a Logcat
     */
    fun enableLogging() {
        logging = true
    }

    /**
     * This method is deprecated and will be removed in future versions. This method is now enabled by default
     */
    @Deprecated("This method is deprecated and will be removed in future versions. This method is now enabled by default")
    fun enableInterstitialAds() {
    }

    /**
     * This method is deprecated and will be removed in future versions. This method is now enabled by default
     */
    @Deprecated("This method is deprecated and will be removed in future versions. This method is now enabled by default")
    fun enableRewardedAds() {
    }

    /**
     * This method is deprecated and will be removed in future versions. This method is now enabled by default
     */
    @Deprecated("This method is deprecated and will be removed in future versions. This method is now enabled by default")
    fun enableBannerAds() {
    }

    /**
     *  Sets Google Play Store url.
     *  @param url Google Play Store url in string format.
     */
    fun setStoreUrl(url: String) {
        // The value goes into the shared companion field, so setting it on one instance affects
        // all configurations.
        storeUrl = url
    }

    /**
     * Holds one single-entry map per network id. setSDKKey and setAdTag update an existing entry
     * instead of adding a second one for the same network.
     */
    internal var userNetworksSettings: ArrayList<Map<Int, NetworkSettings>> = ArrayList()

    /**
     *  Sets networks keys.
     *  @param key The network key.
     *  @param networkId The network id.
     *  @param signature Optional additional value for the network.
     */
    fun setSDKKey(key: String, networkId: BIDNetworkId, signature: String? = null) {
        // A network seen before has its key updated in place; otherwise a new settings entry is
        // added. A null network id only logs and changes nothing.
        networkId.currentNetworkId?.let { network ->
            if (userNetworksSettings.any { it.containsKey(network) }) {
                userNetworksSettings.indexOfFirst { it.containsKey(network) }.let { index ->
                    if (index != -1) {
                        userNetworksSettings[index][network]?.setup(network, key, signature)
                    }
                }
            } else {
                val settings = NetworkSettings()
                settings.setup(network, key, signature)
                userNetworksSettings.add(mapOf(Pair(network, settings)))
            }
        } ?: run {
            BIDLog.d(TAG, "Set SDKKey failed. networkId is null")
        }
    }

    /**
     *  Sets Ad tags when waterfall is not used.
     *  @param adTag 	     - The network ad tag
     *  @param secondTag 	 - Optional additional part of the tag, joined to adTag with '#'
     *  @param networkId 	 - network id
     *  @param adFormat      - ad format
     *  @param ecpm          - eCPM of the network tag
     *  @param isInAppBidding - indicates available of In-App Bidding for the network tag
     *  @param rate          - average negotiable price
     */
    fun setAdTag(adTag: String?, secondTag: String?, networkId: BIDNetworkId, adFormat: AdFormat, ecpm: Double, isInAppBidding: Boolean, rate: Double? = null) {
        networkId.currentNetworkId?.let { network ->
            if (userNetworksSettings.any { it.containsKey(network) }) {
                // The tag is added to the existing settings for this network, so repeated calls
                // build up several tags under one entry.
                userNetworksSettings.indexOfFirst { it.containsKey(network) }.let { index ->
                    if (index != -1) {
                        // For example, "a" with "b" becomes "a#b". Without secondTag the adTag is
                        // passed on unchanged.
                        val adTagFull = if (secondTag != null) adTag + "#" + secondTag else adTag
                        userNetworksSettings[index][network]?.addTag(adTagFull, adFormat, ecpm, isInAppBidding, rate)
                    }
                }
            } else {
                val settings = NetworkSettings()
                val adTagFull = if (secondTag != null) adTag + "#" + secondTag else adTag
                settings.addTag(adTagFull, adFormat, ecpm, isInAppBidding, rate)
                userNetworksSettings.add(mapOf(Pair(network, settings)))
            }
        } ?: run {
            BIDLog.d(TAG, "Set adTag failed. networkId is null")
        }
    }
}
