package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Yandex adapters, with separate interstitial and rewarded classes.
 */
class NetworkType12Factory : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        return loadNetworkAdapter(
            protocol,
            appId,
            className = "io.renreria.networks.yandex.BIDYandexSDK",
            adName = "Yandex")
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadInterstitialAdapter(protocol,
            sid,
            className = "io.renreria.networks.yandex.BIDYandexInterstitial",
            adName = "Yandex")
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadRewardedAdapter(protocol,
            sid,
            className = "io.renreria.networks.yandex.BIDYandexRewarded",
            adName = "Yandex")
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
            className = "io.renreria.networks.yandex.BIDYandexBanner",
            adName = "Yandex")
    }
}
