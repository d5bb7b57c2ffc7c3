/*
 * Supplies the Applovin network's adapter class names, under io.renreria.networks.applovin, and
 * the label "Applovin" to the shared loading methods of NetworkSdkFactory. There is one override
 * per request type: network setup, interstitial, rewarded and banner. Each override keeps no state
 * and forwards its inputs, apart from the dropped credentials and cpm. It returns whatever the
 * base produces, which can be null.
 */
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
    /**
     * appId is the only credential the base factory sees from this network's setup.
     */
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey and appSignature are not forwarded. The base factory gets null for both, plus the
        // adapter class name and network name.
        return loadNetworkAdapter(
            protocol,
            appId,
            null,
            null,
            className = "io.renreria.networks.applovin.BIDApplovinSDK",
            adName = "Applovin"
        )
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // The call goes straight to NetworkSdkFactory via super. A null protocol or sid is
        // forwarded without any check here.
        return super.loadInterstitialAdapter(
            protocol,
            sid,
            "io.renreria.networks.applovin.BIDApplovinInterstitial",
            "Applovin"
        )
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // Follows the interstitial route, with the Rewarded adapter class name in its place.
        return super.loadRewardedAdapter(
            protocol,
            sid,
            "io.renreria.networks.applovin.BIDApplovinRewarded",
            "Applovin"
        )
    }

    /**
     * The base receives format unchanged, along with the Banner adapter class name and the
     * "Applovin" label.
     */
    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // cpm is not forwarded; null is passed in its place.
        return super.loadBannerAdapter(
            protocol,
            sid,
            format,
            null,
            "io.renreria.networks.applovin.BIDApplovinBanner",
            "Applovin"
        )
    }
}
