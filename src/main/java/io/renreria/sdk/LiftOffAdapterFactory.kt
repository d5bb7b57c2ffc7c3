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
     * appKey and appSignature are not passed on. Nulls go in their place.
     */
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, appSignature: String?): BIDNetworkAdapterDelegateProtocol? {
        return super.loadNetworkAdapter(
            protocol, appId, null, null, ADAPTER_CLASS, ADAPTER_LABEL)
    }

    /**
     * One fullscreen class serves every fullscreen format. isRewarded is passed on, and cpm is
     * replaced by null.
     */
    override fun createFullscreenAdapter(protocol: BIDFullscreenAdapterProtocol?, sid: String?, isRewarded: Boolean, cpm: Double?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadFullscreenAdapter(
            protocol, sid, isRewarded, null, ADAPTER_CLASS_FULLSCREEN, ADAPTER_LABEL)
    }


    /**
     * The ad format is passed on, and cpm is replaced by null.
     */
    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, sid: String?, format: AdFormat, cpm: Double?): BIDBannerAdapterDelegateProtocol? {
        return super.loadBannerAdapter(
            protocol, sid, format, null, ADAPTER_CLASS_BANNER, ADAPTER_LABEL)
    }
}
