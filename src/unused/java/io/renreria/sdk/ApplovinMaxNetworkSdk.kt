/*
 * Binds the four NetworkSdkFactory entry points to adapter classes in the
 * io.renreria.networks.applovinmax package. Each override passes its own arguments unchanged, plus
 * one fixed, fully qualified class name, to the parent's matching _base method, which does all of
 * the remaining work. The class names are plain strings, so renaming or moving an adapter class is
 * not caught at compile time; it surfaces only through whatever the base method does with the
 * string.
 */
package io.renreria.sdk

import android.widget.LinearLayout

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class ApplovinMaxNetworkSdk: NetworkSdkFactory() {
    override fun bidSDK(bidNetworkAdapterProtocol: BIDNetworkAdapterProtocol?, appId: String?): BIDNetworkAdapterDelegateProtocol? {
        return super.bidSDK_base(bidNetworkAdapterProtocol, appId, "io.renreria.networks.applovinmax.BIDApplovinMaxSDK")
    }

    override fun bidInterstitial(bidFullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?, theAdTag: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.bidInterstitial_base(bidFullscreenAdapterProtocol, theAdTag, "io.renreria.networks.applovinmax.BIDApplovinMaxInterstitial")
    }

    override fun bidRewarded(bidFullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?, theAdTag: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.bidRewarded_base(bidFullscreenAdapterProtocol, theAdTag, "io.renreria.networks.applovinmax.BIDApplovinMaxRewarded")
    }

    /**
     * This is the only route with a non-null parameter, and the container is forwarded unchanged
     * to bidBanner_base.
     */
    override fun bidBanner(bidBannerAdapterProtocol: BIDBannerAdapterProtocol?, theAdTag: String?, container: LinearLayout): BIDBannerAdapterDelegateProtocol? {
        return super.bidBanner_base(bidBannerAdapterProtocol, theAdTag, container, "io.renreria.networks.applovinmax.BIDApplovinMaxBanner")
    }

}
