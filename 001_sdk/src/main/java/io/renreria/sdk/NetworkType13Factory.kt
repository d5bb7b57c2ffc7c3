package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * BigoAds adapters, with separate interstitial and rewarded classes.
 */
class NetworkType13Factory : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        return loadNetworkAdapter(
            protocol,
            appId,
            className = "io.renreria.networks.bigoads.BIDBigoAdsSDK",
            adName = "BigoAds")
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadInterstitialAdapter(protocol,
            sid,
            className = "io.renreria.networks.bigoads.BIDBigoAdsInterstitial",
            adName = "BigoAds")
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadRewardedAdapter(protocol,
            sid,
            className = "io.renreria.networks.bigoads.BIDBigoAdsRewarded",
            adName = "BigoAds")
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        return loadBannerAdapter(protocol,
            sid,
            format,
            adPrice = null,
            className = "io.renreria.networks.bigoads.BIDBigoAdsBanner",
            adName = "BigoAds")
    }
}
