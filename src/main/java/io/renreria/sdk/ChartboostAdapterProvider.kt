/*
 * Supplies the Chartboost adapters for each ad type by handing fixed adapter class names and the
 * network name to the NetworkSdkFactory load helpers, with the caller's adapter and id passed
 * through unchanged.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Interstitial and rewarded map to separate Chartboost adapter classes; the caller's key and
 * banner cpm are never forwarded.
 */
class ChartboostAdapterProvider : NetworkSdkFactory() {

    /**
     * The extra string is forwarded while the key is replaced by null, so any key the caller
     * supplies has no effect on the network adapter.
     */
    override fun createNetworkAdapter(
        adapter: BIDNetworkAdapterProtocol?,
        id: String?,
        key: String?,
        extra: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        return super.loadNetworkAdapter(
            adapter,
            id,
            null,
            extra,
            "io.renreria.networks.chartboost.BIDChartboostSDK",
            "Chartboost"
        )
    }

    /**
     * Interstitial requests resolve to their own adapter class; the rewarded override below uses a
     * different class rather than a flag.
     */
    override fun createInterstitialAdapter(
        adapter: BIDFullscreenAdapterProtocol?,
        id: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadInterstitialAdapter(
            adapter,
            id,
            "io.renreria.networks.chartboost.BIDChartboostInterstitial",
            "Chartboost"
        )
    }

    override fun createRewardedAdapter(
        adapter: BIDFullscreenAdapterProtocol?,
        id: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(
            adapter,
            id,
            "io.renreria.networks.chartboost.BIDChartboostRewarded",
            "Chartboost"
        )
    }

    /**
     * The format is forwarded as given, so one banner class receives every AdFormat that reaches
     * this method.
     */
    override fun createBannerAdapter(
        adapter: BIDBannerAdapterProtocol?,
        id: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // cpm is always passed as null for Chartboost banners, whatever the caller gives.
        return super.loadBannerAdapter(
            adapter,
            id,
            format,
            null,
            className = "io.renreria.networks.chartboost.BIDChartboostBanner",
            "Chartboost"
        )
    }

}
