/*
 * Binds one network's SDK, interstitial, rewarded and banner class names to the reflection loaders
 * of NetworkSdkFactory. Interstitial and rewarded are overridden separately, so the inherited
 * createFullscreenAdapter picks between them by isRewarded.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class PangleFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // Only protocol and appId are forwarded. appKey and appSignature take the loader's null
        // defaults, so the class is built through its (protocol, String, String) constructor with
        // null as the last argument.
        return loadNetworkAdapter(
            protocol,
            appId,
            className = "io.renreria.networks.pangle.BIDPangleSDK",
            adName = "Pangle")
    }

    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadInterstitialAdapter(protocol,
            sid,
            className = "io.renreria.networks.pangle.BIDPangleInterstitial",
            adName = "Pangle")
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadRewardedAdapter(protocol,
            sid,
            className = "io.renreria.networks.pangle.BIDPangleRewarded",
            adName = "Pangle")
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // cpm is not forwarded; adPrice = null selects the banner constructor without a price
        // parameter.
        return loadBannerAdapter(protocol,
            sid,
            format,
            adPrice = null,
            className = "io.renreria.networks.pangle.BIDPangleBanner",
            adName = "Pangle")
    }
}
