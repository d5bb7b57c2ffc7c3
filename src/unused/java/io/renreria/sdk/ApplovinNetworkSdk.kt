/*
 * Routes each kind of bid request to an adapter in the io.renreria.networks.applovin package. It
 * does this by handing the parent's matching _base method the caller's arguments along with a
 * fixed class name. The class holds no state, so its methods may be called in any order. Any
 * handling of a class name that cannot be resolved is left to the base methods.
 */
package io.renreria.sdk

import android.widget.LinearLayout

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Mirrors ApplovinMaxNetworkSdk but points at the io.renreria.networks.applovin package. Keep the
 * two packages apart, since the class names differ only by the Max segment.
 */
class ApplovinNetworkSdk : NetworkSdkFactory() {
    /**
     * appId may be null, and no check is made here, so any null handling belongs to bidSDK_base.
     */
    override fun bidSDK(bidNetworkAdapterProtocol: BIDNetworkAdapterProtocol?, appId: String?): BIDNetworkAdapterDelegateProtocol? {
        return super.bidSDK_base(bidNetworkAdapterProtocol, appId, "io.renreria.networks.applovin.BIDApplovinSDK")
    }

    override fun bidInterstitial(bidFullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?, theAdTag: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.bidInterstitial_base(bidFullscreenAdapterProtocol, theAdTag, "io.renreria.networks.applovin.BIDApplovinInterstitial")
    }

    /**
     * The interstitial and rewarded routes take and return the same types and differ only in the
     * base method called and the class name given.
     */
    override fun bidRewarded(bidFullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?, theAdTag: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.bidRewarded_base(bidFullscreenAdapterProtocol, theAdTag, "io.renreria.networks.applovin.BIDApplovinRewarded")
    }

    override fun bidBanner(bidBannerAdapterProtocol: BIDBannerAdapterProtocol?, theAdTag: String?, container: LinearLayout): BIDBannerAdapterDelegateProtocol? {
        // As on the other routes, a null theAdTag is passed through untouched.
        return super.bidBanner_base(bidBannerAdapterProtocol, theAdTag, container, "io.renreria.networks.applovin.BIDApplovinBanner")
    }
}
