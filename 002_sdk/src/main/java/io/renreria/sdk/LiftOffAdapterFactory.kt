package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Gives the base factory the fully qualified names of the LiftOff adapter classes, so these
 * strings must match those classes exactly.
 */
class LiftOffAdapterFactory : NetworkSdkFactory() {
    companion object {
        private const val ADAPTER_CLASS = "io.renreria.networks.liftoff.BIDLiftoffSDK"
        private const val ADAPTER_CLASS_BANNER = "io.renreria.networks.liftoff.BIDLiftoffBanner"
        private const val ADAPTER_CLASS_FULLSCREEN = "io.renreria.networks.liftoff.BIDLiftoffFullscreen"
        private const val ADAPTER_LABEL = "LiftOff"
    }

    /**
     * The network SDK and version arguments are not passed on. Nulls go in their place.
     */
    override fun createNetworkAdapter(adapter: BIDNetworkAdapterProtocol?, network: String?, networkSdk: String?, sdkVersion: String?): BIDNetworkAdapterDelegateProtocol? {
        return loadNetworkAdapter(
            adapter, network, null, null, ADAPTER_CLASS, ADAPTER_LABEL)
    }

    /**
     * One fullscreen class serves every fullscreen format. networkSdk is passed on, and the
     * version is replaced by null.
     */
    override fun createFullscreenAdapter(adapter: BIDFullscreenAdapterProtocol?, network: String?, networkSdk: Boolean, sdkVersion: Double?): BIDFullscreenAdapterDelegateProtocol? {
        return loadFullscreenAdapter(
            adapter, network, networkSdk, null, ADAPTER_CLASS_FULLSCREEN, ADAPTER_LABEL)
    }


    /**
     * The ad format is passed on, and the network SDK value is replaced by null.
     */
    override fun createBannerAdapter(adapter: BIDBannerAdapterProtocol?, network: String?, format: AdFormat, networkSdk: Double?): BIDBannerAdapterDelegateProtocol? {
        return loadBannerAdapter(
            adapter, network, format, null, ADAPTER_CLASS_BANNER, ADAPTER_LABEL)
    }
}
