/*
 * Builds a network's four adapters from a single name. The adName given to the constructor fixes a
 * class prefix. Each create method appends SDK, Interstitial, Rewarded or Banner and hands the
 * result to the matching NetworkSdkFactory load helper. Subclasses pass nothing but the name.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * The adapters of a network whose library has separate interstitial and rewarded classes, all named
 * io.renreria.networks.<adName in lower case>.BID<adName><kind>.
 */
open class SeparateFullscreenFactory(private val adName: String) : NetworkSdkFactory() {
    /**
     * Example: adName "Xy" gives io.renreria.networks.xy.BIDXy, so the rewarded class is
     * io.renreria.networks.xy.BIDXyRewarded. lowercase() does not depend on the device locale, and
     * the part after BID keeps adName's exact case.
     */
    private val classPrefix = "io.renreria.networks.${adName.lowercase()}.BID$adName"

    override fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey and appSignature are not forwarded; only appId is.
        return loadNetworkAdapter(
            protocol,
            appId,
            className = "${classPrefix}SDK",
            adName = adName)
    }

    /**
     * Overrides the separate interstitial and rewarded hooks, not the single fullscreen hook that
     * takes isRewarded.
     */
    override fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadInterstitialAdapter(protocol,
            sid,
            className = "${classPrefix}Interstitial",
            adName = adName)
    }

    override fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return loadRewardedAdapter(protocol,
            sid,
            className = "${classPrefix}Rewarded",
            adName = adName)
    }

    override fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // The banner's cpm is not forwarded, so adPrice is always null.
        return loadBannerAdapter(protocol,
            sid,
            format,
            adPrice = null,
            className = "${classPrefix}Banner",
            adName = adName)
    }
}
