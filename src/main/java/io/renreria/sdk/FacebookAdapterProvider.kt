/*
 * Ties Facebook to its adapter classes. Each override passes the caller's adapter and id, a fully
 * qualified class name and a network label to the matching load method of NetworkSdkFactory, and
 * returns that result unchanged. The overrides share no state, so they can be called in any order.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Interstitial and rewarded map to separate Facebook adapter classes; key, extra and banner
 * cpm are never forwarded.
 */
class FacebookAdapterProvider : NetworkSdkFactory() {

    override fun createNetworkAdapter(
        adapter: BIDNetworkAdapterProtocol?,
        id: String?,
        key: String?,
        extra: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // Key and extra are replaced with null; only id is passed on.
        return super.loadNetworkAdapter(
            adapter,
            id,
            null,
            null,
            className = "io.renreria.networks.facebook.BIDFacebookSDK",
            "Facebook"
        )
    }

    /**
     * The result of loadInterstitialAdapter, null included, goes straight back to the caller with
     * no check or fallback here.
     */
    override fun createInterstitialAdapter(
        adapter: BIDFullscreenAdapterProtocol?,
        id: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // The interstitial path takes no key, extra, format or cpm, so adapter, id, class name and
        // label are all the base factory receives.
        return super.loadInterstitialAdapter(
            adapter,
            id,
            "io.renreria.networks.facebook.BIDFacebookInterstitial",
            "FaceBook"
        )
    }

    override fun createRewardedAdapter(
        adapter: BIDFullscreenAdapterProtocol?,
        id: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(
            adapter,
            id,
            "io.renreria.networks.facebook.BIDFacebookRewarded",
            "Facebook"
        )
    }

    /**
     * One banner class name is used whatever format is given, and the format is passed on
     * unchanged for the base factory to use.
     */
    override fun createBannerAdapter(
        adapter: BIDBannerAdapterProtocol?,
        id: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // cpm is always passed as null for Facebook banners.
        return super.loadBannerAdapter(
            adapter, id, format, null, className = "io.renreria.networks.facebook.BIDFacebookBanner",
            "Facebook"
        )
    }
}
