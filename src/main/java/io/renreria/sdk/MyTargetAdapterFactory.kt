/*
 * Maps MyTarget adapter requests to fixed class names and passes them, with the "MyTarget" label,
 * to NetworkSdkFactory's loading helpers. Interstitial and rewarded ads use separate classes,
 * picked by which override the caller invokes, rather than one fullscreen class with a flag.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class MyTargetAdapterFactory : NetworkSdkFactory() {
    companion object {
        /**
         * These fully qualified names are handed to the base class's load methods as strings, so a
         * rename on the network side must be matched here exactly.
         */
        private const val ADAPTER_CLASS = "io.renreria.networks.mytarget.BIDMyTargetSDK"
        private const val ADAPTER_CLASS_BANNER = "io.renreria.networks.mytarget.BIDMyTargetBanner"
        private const val ADAPTER_CLASS_INTERSTITIAL = "io.renreria.networks.mytarget.BIDMyTargetInterstitial"
        private const val ADAPTER_CLASS_REWARDED = "io.renreria.networks.mytarget.BIDMyTargetRewarded"
        private const val ADAPTER_LABEL = "MyTarget"
    }

    /**
     * appKey and appSignature are not passed on. Nulls go in their place.
     */
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, appSignature: String?): BIDNetworkAdapterDelegateProtocol? {
        return super.loadNetworkAdapter(
            protocol, appId, null, null, ADAPTER_CLASS, ADAPTER_LABEL)
    }

    /**
     * Takes only the protocol and sid, and maps them to the interstitial class.
     */
    override fun createInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol?, sid: String?): BIDFullscreenAdapterDelegateProtocol? {
        // Any extra data the base class might want, such as cpm, is not part of this call.
        return super.loadInterstitialAdapter(
            protocol, sid, ADAPTER_CLASS_INTERSTITIAL, ADAPTER_LABEL)
    }

    /**
     * Same as the interstitial path, except that it goes through loadRewardedAdapter with the
     * rewarded class.
     */
    override fun createRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, sid: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(
            protocol, sid, ADAPTER_CLASS_REWARDED, ADAPTER_LABEL)
    }

    /**
     * The ad format is passed on, and cpm is replaced by null.
     */
    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, sid: String?, format: AdFormat, cpm: Double?): BIDBannerAdapterDelegateProtocol? {
        return super.loadBannerAdapter(
            protocol, sid, format, null, ADAPTER_CLASS_BANNER, ADAPTER_LABEL)
    }
}
