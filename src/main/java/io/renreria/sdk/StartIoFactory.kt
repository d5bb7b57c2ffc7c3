/*
 * Builds this network's adapters from one full-screen class and one banner class, both of which
 * always take a price, plus an SDK class that receives the app signature. createFullscreenAdapter
 * is overridden directly, so the base interstitial and rewarded hooks stay null here.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class StartIoFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey is not forwarded, so loadNetworkAdapter takes its null-appKey branch and hands
        // appId and appSignature to the three-argument constructor.
        return loadNetworkAdapter(
            protocol,
            appId,
            appSignature = appSignature,
            className = "io.renreria.networks.startIo.BIDStartIoSDK",
            adName = "StartIo")
    }

    override fun createFullscreenAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?,
        isRewarded: Boolean,
        cpm: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // cpm ?: 0.00 always makes adPrice non-null, so the constructor ending in double is always
        // used. For example, cpm = 1.25 arrives as 1.25 and a null cpm as 0.0.
        return loadFullscreenAdapter(protocol,
            sid,
            isRewarded,
            cpm?: 0.00,
            className = "io.renreria.networks.startIo.BIDStartIoFullscreen",
            adName = "StartIo")
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // Same defaulting as the full-screen case: a null cpm becomes 0.0 and the price-taking
        // banner constructor is chosen.
        return loadBannerAdapter(protocol,
            sid,
            format,
            cpm?: 0.00,
            className = "io.renreria.networks.startIo.BIDStartIoBanner",
            adName = "StartIo")
    }
}
