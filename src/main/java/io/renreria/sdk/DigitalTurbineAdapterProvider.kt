/*
 * Supplies the DigitalTurbine adapters by passing fixed adapter class names and the network name
 * to the NetworkSdkFactory load helpers, forwarding only the caller's adapter, id, rewarded flag
 * and banner format.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class DigitalTurbineAdapterProvider : NetworkSdkFactory() {

    /**
     * Both key and extra are replaced with null, so only the adapter and id reach the network
     * adapter.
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
            null,
            "io.renreria.networks.digitalturbine.BIDDigitalTurbineSDK",
            "DigitalTurbine"
        )
    }

    /**
     * One fullscreen class name serves both interstitial and rewarded requests, and the rewarded
     * flag is passed through unchanged to tell them apart.
     */
    override fun createFullscreenAdapter(
        adapter: BIDFullscreenAdapterProtocol?,
        id: String?,
        rewarded: Boolean,
        cpm: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // cpm is passed as null regardless of the argument, here and for banners.
        return super.loadFullscreenAdapter(
            adapter,
            id,
            rewarded,
            null,
            "io.renreria.networks.digitalturbine.BIDDigitalTurbineFullscreen",
            "DigitalTurbine"
        )
    }

    override fun createBannerAdapter(
        adapter: BIDBannerAdapterProtocol?,
        id: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        return super.loadBannerAdapter(
            adapter,
            id,
            format,
            null,
            "io.renreria.networks.digitalturbine.BIDDigitalTurbineBanner",
            "DigitalTurbine"
        )
    }

}
