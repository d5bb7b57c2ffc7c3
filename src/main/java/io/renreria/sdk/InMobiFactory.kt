/*
 * Builds this network's adapters by class name through NetworkSdkFactory's load helpers. The
 * network has one SDK class, one fullscreen class shared by interstitial and rewarded, and one
 * banner class. Each create method only chooses the class name and forwards its arguments.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * InMobi adapters. One fullscreen class serves both interstitial and rewarded, selected by
 * isRewarded.
 */
class InMobiFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // Only appId reaches the loader; appKey and appSignature are not passed on.
        return loadNetworkAdapter(
            protocol,
            appId,
            className = "io.renreria.networks.inmobi.BIDInMobiSDK",
            adName = "InMobi")
    }

    override fun createFullscreenAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?,
        isRewarded: Boolean,
        cpm: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // cpm is not forwarded, so adPrice is always null here. The banner method below does the
        // same.
        return loadFullscreenAdapter(protocol,
            sid,
            isRewarded,
            adPrice = null,
            className = "io.renreria.networks.inmobi.BIDInMobiFullscreen",
            adName = "InMobi")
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
            className = "io.renreria.networks.inmobi.BIDInMobiBanner",
            adName = "InMobi")
    }
}
