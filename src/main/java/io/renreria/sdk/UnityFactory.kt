/*
 * Supplies one full-screen class that serves both rewarded and interstitial ads, plus a banner
 * class and an SDK class. All are loaded through the base reflection helpers without a price or
 * app key.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class UnityFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey and appSignature are not forwarded, so the three-argument constructor receives
        // appId and a null signature.
        return loadNetworkAdapter(
            protocol,
            appId,
            className = "io.renreria.networks.unity.BIDUnitySDK",
            adName = "Applovin Max")
    }

    override fun createFullscreenAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?,
        isRewarded: Boolean,
        cpm: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // isRewarded passes straight through as the boolean argument. cpm is unused and adPrice =
        // null picks the three-parameter constructor.
        return loadFullscreenAdapter(protocol,
            sid,
            isRewarded,
            adPrice = null,
            className = "io.renreria.networks.unity.BIDUnityFullscreen",
            adName = "Applovin Max")
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // The banner class is likewise built without a price, through its (protocol, String,
        // AdFormat) constructor.
        return loadBannerAdapter(protocol,
            sid,
            format,
            adPrice = null,
            className = "io.renreria.networks.unity.BIDUnityBanner",
            adName = "Applovin Max")
    }
}
