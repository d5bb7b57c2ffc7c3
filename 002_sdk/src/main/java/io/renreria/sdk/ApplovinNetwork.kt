package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Module of the third-party network Applovin
 */
class ApplovinNetwork : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        placementId: String?,
        appId: String?,
        appKey: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appId and appKey are not forwarded. The base factory gets null for both, plus the
        // adapter class name and network name.
        return loadNetworkAdapter(
            protocol,
            placementId,
            null,
            null,
            className = "io.renreria.networks.applovin.BIDApplovinSDK",
            adName = "Applovin"
        )
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        placementId: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // The class name must match the Applovin adapter's interstitial class. A rename there must
        // be repeated in this string.
        return loadInterstitialAdapter(
            protocol,
            placementId,
            "io.renreria.networks.applovin.BIDApplovinInterstitial",
            "Applovin"
        )
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        placementId: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadRewardedAdapter(
            protocol,
            placementId,
            "io.renreria.networks.applovin.BIDApplovinRewarded",
            "Applovin"
        )
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        placementId: String?,
        format: AdFormat,
        price: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // The price argument is not forwarded; null is passed in its place.
        return loadBannerAdapter(
            protocol,
            placementId,
            format,
            null,
            "io.renreria.networks.applovin.BIDApplovinBanner",
            "Applovin"
        )
    }
}
