package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * MyTarget has separate interstitial and rewarded adapter classes, so this factory overrides the
 * per-format creators rather than a single fullscreen one.
 */
class MyTargetAdapterFactory : NetworkSdkFactory() {
    companion object {
        private const val ADAPTER_CLASS = "io.renreria.networks.mytarget.BIDMyTargetSDK"
        private const val ADAPTER_CLASS_BANNER = "io.renreria.networks.mytarget.BIDMyTargetBanner"
        private const val ADAPTER_CLASS_INTERSTITIAL = "io.renreria.networks.mytarget.BIDMyTargetInterstitial"
        private const val ADAPTER_CLASS_REWARDED = "io.renreria.networks.mytarget.BIDMyTargetRewarded"
        private const val ADAPTER_LABEL = "MyTarget"
    }

    /**
     * The network SDK and version arguments are not passed on. Nulls go in their place.
     */
    override fun createNetworkAdapter(adapter: BIDNetworkAdapterProtocol?, network: String?, networkSdk: String?, sdkVersion: String?): BIDNetworkAdapterDelegateProtocol? {
        return loadNetworkAdapter(
            adapter, network, null, null, ADAPTER_CLASS, ADAPTER_LABEL)
    }

    /**
     * Takes only the adapter and network, and maps them to the interstitial class.
     */
    override fun createInterstitialAdapter(adapter: BIDFullscreenAdapterProtocol?, network: String?): BIDFullscreenAdapterDelegateProtocol? {
        return loadInterstitialAdapter(
            adapter, network, ADAPTER_CLASS_INTERSTITIAL, ADAPTER_LABEL)
    }

    override fun createRewardedAdapter(adapter: BIDFullscreenAdapterProtocol?, network: String?): BIDFullscreenAdapterDelegateProtocol? {
        return loadRewardedAdapter(
            adapter, network, ADAPTER_CLASS_REWARDED, ADAPTER_LABEL)
    }

    /**
     * The ad format is passed on, and the network SDK value is replaced by null.
     */
    override fun createBannerAdapter(adapter: BIDBannerAdapterProtocol?, network: String?, format: AdFormat, networkSdk: Double?): BIDBannerAdapterDelegateProtocol? {
        return loadBannerAdapter(
            adapter, network, format, null, ADAPTER_CLASS_BANNER, ADAPTER_LABEL)
    }
}
