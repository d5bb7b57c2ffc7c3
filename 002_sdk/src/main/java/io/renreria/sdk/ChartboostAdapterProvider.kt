package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Interstitial and rewarded map to separate Chartboost adapter classes; the caller's appKey and
 * the banner cpm are never forwarded.
 */
class ChartboostAdapterProvider : NetworkSdkFactory() {

    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // The caller's appKey is replaced with null; only appId and appSignature are passed on.
        return super.loadNetworkAdapter(
            protocol,
            appId,
            null,
            appSignature,
            "io.renreria.networks.chartboost.BIDChartboostSDK",
            "Chartboost"
        )
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadInterstitialAdapter(
            protocol,
            sid,
            "io.renreria.networks.chartboost.BIDChartboostInterstitial",
            "Chartboost"
        )
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(
            protocol,
            sid,
            "io.renreria.networks.chartboost.BIDChartboostRewarded",
            "Chartboost"
        )
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // cpm is always passed as null for Chartboost banners, whatever the caller gives.
        return super.loadBannerAdapter(
            protocol,
            sid,
            format,
            null,
            className = "io.renreria.networks.chartboost.BIDChartboostBanner",
            "Chartboost"
        )
    }

}
