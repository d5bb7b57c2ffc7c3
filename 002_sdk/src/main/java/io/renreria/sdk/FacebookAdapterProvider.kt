package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Interstitial and rewarded map to separate Facebook adapter classes; appKey, appSignature and
 * banner cpm are never forwarded.
 */
class FacebookAdapterProvider : NetworkSdkFactory() {

    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey and appSignature are replaced with null; only appId is passed on.
        return super.loadNetworkAdapter(
            protocol,
            appId,
            null,
            null,
            className = "io.renreria.networks.facebook.BIDFacebookSDK",
            "Facebook"
        )
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadInterstitialAdapter(
            protocol,
            sid,
            "io.renreria.networks.facebook.BIDFacebookInterstitial",
            "FaceBook"
        )
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(
            protocol,
            sid,
            "io.renreria.networks.facebook.BIDFacebookRewarded",
            "Facebook"
        )
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // cpm is always passed as null for Facebook banners.
        return super.loadBannerAdapter(
            protocol, sid, format, null, className = "io.renreria.networks.facebook.BIDFacebookBanner",
            "Facebook"
        )
    }
}
