package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * One fullscreen class serves both interstitial and rewarded, told apart by the rewarded flag.
 */
class DigitalTurbineAdapterProvider : NetworkSdkFactory() {

    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // Both appKey and appSignature are dropped; only appId reaches the base factory.
        return super.loadNetworkAdapter(
            protocol,
            appId,
            null,
            null,
            "io.renreria.networks.digitalturbine.BIDDigitalTurbineSDK",
            "DigitalTurbine"
        )
    }

    override fun createFullscreenAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?,
        isRewarded: Boolean,
        cpm: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // cpm is passed as null regardless of the argument, here and for banners.
        return super.loadFullscreenAdapter(
            protocol,
            sid,
            isRewarded,
            null,
            "io.renreria.networks.digitalturbine.BIDDigitalTurbineFullscreen",
            "DigitalTurbine"
        )
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        return super.loadBannerAdapter(
            protocol,
            sid,
            format,
            null,
            "io.renreria.networks.digitalturbine.BIDDigitalTurbineBanner",
            "DigitalTurbine"
        )
    }

}
