/*
 * Requests a single bid from an OpenRTB bidding service through the Prebid layer and returns the
 * parsed bid, or an Error, through a callback. Construction picks the ad network and fills the
 * name, version and adapter fields that every later config copies. A request first runs the shared
 * initialize. requestBid then checks its arguments, builds a banner or VAST video config from the
 * ad format and hands it, with the request parameters and a PrebidCallback, to
 * ModelController.load. PrebidCallback turns the response body into an OrtbBid or turns a failure
 * into an Error for bidCompletion.
 */
package io.renreria.sdk.bid

import android.util.Log
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.bid.prebid.AdNetwork
import io.renreria.sdk.bid.prebid.AdSize
import io.renreria.sdk.bid.prebid.BannerSpec
import io.renreria.sdk.bid.prebid.PrebidSdk
import io.renreria.sdk.bid.prebid.VastSpec
import io.renreria.sdk.bid.prebid.VideoParameters
import io.renreria.sdk.bid.prebid.api.data.AdType
import io.renreria.sdk.bid.prebid.api.data.InitStatus
import io.renreria.sdk.bid.prebid.configuration.PrebidConfig
import io.renreria.sdk.bid.prebid.rendering.models.openrtb.OpenRtbRequest
import io.renreria.sdk.bid.prebid.rendering.models.openrtb.bidRequests.BidRequestFlags
import io.renreria.sdk.bid.prebid.rendering.networking.ResponseCallback
import io.renreria.sdk.bid.prebid.rendering.networking.NetworkTask.BidResponse
import io.renreria.sdk.bid.prebid.rendering.networking.modelcontrollers.ModelController
import io.renreria.sdk.bid.prebid.rendering.networking.parameters.RequestParameters
import io.renreria.sdk.bid.prebid.rendering.sdk.RenderingSdk
import io.renreria.sdk.mediation.AdMediator
import java.util.EnumSet

/**
 * networkId is read only here in construction. For any value other than 4 no ad network is set and
 * the three fields below stay null, yet bids can still be requested.
 */
class PrebidBidRequester(networkId: Int) : RenreriaBidRequester {

    /**
     * These fields are copied into each config as SDK name, SDK version and bidder code, so they
     * hold null there unless networkId was 4.
     */
    @JvmField
    var sdkName: String? = null
    @JvmField
    var sdkVersion: String? = null
    @JvmField
    var adapterName: String? = null

    init {
        // Only adapter id 4 (Vungle) supports in-app bidding
        when (networkId) {
            4 -> {
                PrebidSdk.setAdNetwork(AdNetwork.VUNGLE)
                sdkName = "Vungle"
                sdkVersion = "7.3.2"
                adapterName = "vungle"
            }
            else -> {
                // Only a log line is written, with the network name looked up from the id; the
                // object is still created normally.
                Log.e("renreriaSDK", "The current version of the SDK does not support in-app bidding for ${
                    AdMediator.IdBuilder.nameOf(
                        networkId
                    )
                } adapter")
            }
        }
    }

    /**
     * The request starts only inside initialize's completion, so if Prebid is not yet initialized,
     * bidCompletion runs after PrebidSdk.initialize reports back rather than during this call.
     */
    override fun requestBidsWithCompletion(
        token: String?,
        adTag: String?,
        appId: String?,
        accountId: String?,
        adFormat: AdFormat?,
        testMode: Boolean?,
        coppa: Boolean?,
        bidCompletion: (RenreriaBid?, Error?) -> Unit
    ) {
        // isComplete is true when Prebid was already initialized or its initialization reported
        // SUCCEEDED.
        initialize { isComplete ->
            requestBid(
                bidCompletion,
                token,
                adTag,
                appId,
                accountId,
                adFormat,
                this,
                coppa,
                testMode,
                isComplete
            )
        }
    }

    /**
     * Checks run in a fixed order: initialization, then token, adTag, appId, accountId and
     * adFormat. The Error therefore names the first problem found, and no request object is built
     * until all checks pass.
     */
    private fun requestBid(
        bidCompletion: (RenreriaBid?, Error?) -> Unit,
        token: String?,
        adTag: String?,
        appId: String?,
        accountId: String?,
        adFormat: AdFormat?,
        bidRequester: PrebidBidRequester,
        coppa: Boolean?,
        testMode: Boolean?,
        isComplete: Boolean
    ) {

        if (!isComplete) {
            bidCompletion(
                null,
                Error("Prebid is not initialized")
            )
            return
        }

        if (token == null) {
            bidCompletion(
                null,
                Error("Parameter 'token' is null")
            )
            return
        }

        if (adTag == null) {
            bidCompletion(
                null,
                Error("Parameter 'adTag' is null")
            )
            return
        }

        if (appId == null) {
            bidCompletion(
                null,
                Error("Parameter 'appId' is null")
            )
            return
        }

        if (accountId == null) {
            bidCompletion(
                null,
                Error("Parameter 'accountId' is null")
            )
            return
        }

        if (adFormat == null) {
            bidCompletion(
                null,
                Error("Parameter 'adFormat' is null")
            )
            return
        }


        val modelConfig: PrebidConfig
        val requestParams = RequestParameters()
        val request = OpenRtbRequest()
        // The bundle is set only when one is configured; otherwise the request keeps its own
        // default.
        if (BIDConfiguration.bundleId() != null) {
            request.app().bundle = BIDConfiguration.bundleId()
        }

        val bidRequestFlags = BidRequestFlags()
        // A "full_screen_ads" type gets a VAST config whose id depends on isRewarded, and
        // "banner_ads" gets a banner config. Any other type reports an Error naming adFormat.name
        // and sends nothing.
        when (adFormat.typeAds) {
            "full_screen_ads" -> {
                modelConfig = createVideoConfig(
                    token,
                    adTag,
                    appId,
                    accountId,
                    adFormat.isRewarded
                )
            }
            "banner_ads" -> {
                modelConfig = bidRequester.createBannerConfig(token, adTag, appId, accountId, adFormat)

            }
            else -> {
                bidCompletion(null, Error("Unsupported ad format ${adFormat.name} for bidding"))
                return
            }
        }
        // A null or false coppa both give 0.
        bidRequestFlags.coppa = if (coppa == true) 1 else 0

        // Flags, test value and currency are put on request before setRequest attaches it, so
        // requestParams carries them when load runs.
        requestParams.apply {
            request.setFlags(bidRequestFlags)
            // testMode is passed through unchanged and may be null.
            request.setTest(testMode)
            request.setCurrencies(arrayListOf("USD"))
            setRequest(request)
        }

        // The bid result reaches bidCompletion only through this callback once ModelController
        // gets a response, an error or an exception.
        val prebidCallback = PrebidCallback(bidCompletion)
        val sdkModel = ModelController(modelConfig, requestParams, prebidCallback)
        sdkModel.load()
    }

    /**
     * The banner size comes from adFormat.currentFormat(): "banner_300x250" gives one AdSize(300,
     * 250), and an unmatched or null format sets no size at all.
     */
    fun createBannerConfig(token: String?, adTag: String?, appId: String?, accountId: String?, adFormat: AdFormat?): PrebidConfig {
        val bannerConfig = PrebidConfig().apply {
            setId("prebid-demo-video-outstream")
            setTag(adapterName)
            setAppId(appId)
            setToken(token)
            setTag(adTag)
            setAccountId(accountId)
            setBidderCode(adapterName)
            setSdkName(sdkName)
            setSdkVersion(sdkVersion)
            setEnabled(true)
            setAdTypes(EnumSet.of(AdType.BANNER))
            banner = BannerSpec().apply {
                when(adFormat?.currentFormat()) {
                    "banner_320x50" -> {
                        setSizes(setOf(AdSize(320, 50)))
                    }
                    "banner_728x90" -> {
                        setSizes(setOf(AdSize(728, 90)))
                    }
                    "banner_300x250" -> {
                        setSizes(setOf(AdSize(300, 250)))
                    }
                }
                // The screen size is read from the device info each time a config is built, not
                // cached.
                val deviceInfo = RenderingSdk.instance().deviceInfo()
                setScreenSize(deviceInfo.width(), deviceInfo.height())
                setPlacementType(1)
                setContext("interstitial")
                setSecure(false)
                setMuted(false)
                setApi(intArrayOf(2))
                setProtocols(intArrayOf(1,2))
            }
        }
        return bannerConfig
    }

    /**
     * isRewardedAds selects the companion id constant and sets the rewarded flag. All other
     * settings, including a player size equal to the full device width and height, are the same
     * for both cases.
     */
    fun createVideoConfig(token: String?, adTag: String?, appId: String?, accountId: String?, isRewardedAds: Boolean): PrebidConfig {
        val adUnitFormat: String = if (isRewardedAds) {
            rewardedAdTag
        } else {
            interstitialAdTag
        }

        val videoConfig = PrebidConfig()
        videoConfig.apply {
            setId(adUnitFormat)
            setTag(adTag)
            setAppId(appId)
            setAccountId(accountId)
            setToken(token)
            setBidderCode(adapterName)
            setSdkVersion(sdkVersion)
            setSdkName(sdkName)
            setAdTypes(EnumSet.of(AdType.VAST))
            setRewarded(isRewardedAds)

            val mimeTypes = listOf("video/mp4")
            val protocols = listOf(VastSpec.Protocol.PROTOCOL_3, VastSpec.Protocol.PROTOCOL_6)

            val apiFrameworks = listOf(VastSpec.ApiFramework.API_3, VastSpec.ApiFramework.API_4, VastSpec.ApiFramework.API_5, VastSpec.ApiFramework.API_2)
            val deviceInfo = RenderingSdk.instance().deviceInfo()
            val playerSize = AdSize(deviceInfo.width(), deviceInfo.height())

            video = VideoParameters(mimeTypes).apply {
                setMinDuration(100)
                setMaxDuration(999)
                setMinBitrate(0)
                setMaxBitrate(9999)
                setLinearity(1)
                setPlayerSize(playerSize)
                setSkip(1)
                setApi(apiFrameworks)
                setProtocols(protocols)
            }
            setEnabled(true)
        }
        return videoConfig
    }

    /**
     * The companion is shared by all instances, so one successful initialization serves every
     * requester.
     */
    companion object {
        @JvmField
        val interstitialAdTag = "prebid-demo-video-interstitial-320-480"
        @JvmField
        val rewardedAdTag = "prebid-demo-video-rewarded-320-480"

        /**
         * When the SDK is already initialized, completion runs at once with true. Otherwise it
         * runs from PrebidSdk's callback and is true only for InitStatus.SUCCEEDED, so any other
         * status makes requestBid report "Prebid is not initialized". Two calls made before
         * initialization finishes each call PrebidSdk.initialize.
         */
        fun initialize(completion: (Boolean) -> Unit) {
            if (PrebidSdk.isInitialized()) {
                completion(true)
            } else {
                PrebidSdk.initialize(
                    BIDConfiguration.appContext,
                    callback = {
                        completion(it == InitStatus.SUCCEEDED)
                        BIDLog.d("Prebid", "initialize is ${it == InitStatus.SUCCEEDED}")
                    }
                )
            }
        }
    }

    /**
     * Maps ResponseCallback onto the single bidCompletion lambda. Success passes an OrtbBid with a
     * null error, and both failure paths pass a null bid with an Error.
     */
    class PrebidCallback(private val bidCompletion: (RenreriaBid?, Error?) -> Unit) :
        ResponseCallback {

        override fun onResponse(response: BidResponse) {
            val jsonObject = response.body
            // A response without a body, or with a price that is present and not numeric, throws
            // here and is reported through onException.
            val ortbBid = try {
                // Each field is looked up by key in the body; adm, nurl, lurl and burl become null
                // whenever findValue returns null.
                val adm = JsonValueFinder.findValue(jsonObject!!, "adm")?.toString()
                // A missing price becomes 0.0.
                val price = JsonValueFinder.findValue(jsonObject, "price")?.toString()?.toDouble() ?: 0.0
                val nurl = JsonValueFinder.findValue(jsonObject, "nurl")?.toString()
                val lurl = JsonValueFinder.findValue(jsonObject, "lurl")?.toString()
                val burl = JsonValueFinder.findValue(jsonObject, "burl")?.toString()
                OrtbBid(adm, price, nurl, lurl, burl)
            } catch (e: Exception) {
                // Returning here skips the success call below, so a failed parse reports only the
                // Error. The time argument is not read by onException.
                return onException(e, 0)
            }
            bidCompletion(ortbBid, null)
        }

        override fun onError(msg: String, time: Long) {
            // time is not used; only the message reaches the caller.
            bidCompletion(null, Error(msg))
        }

        override fun onException(e: Exception, time: Long) {
            // A null exception message becomes the text "null" through toString().
            bidCompletion(null, Error(e.message.toString()))
        }
    }
}
