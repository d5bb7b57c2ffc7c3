/*
 * Routes each LiftOff network request to the matching shared helper of NetworkSdkFactory, passing
 * the fully qualified name of a LiftOff class under io.renreria.networks.liftoff. The SDK,
 * fullscreen and banner overrides differ only in the helper they call and the class name they
 * pass, and they forward their arguments unchanged, nulls included.
 */
package io.renreria.sdk

import android.widget.LinearLayout

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class LiftOffNetworkSdk: NetworkSdkFactory() {
        /**
         * A null appId or adapter is not checked here and is handed to the base helper as given.
         */
        override fun bidSDK(bidNetworkAdapterProtocol: BIDNetworkAdapterProtocol?, appId: String?)
            : BIDNetworkAdapterDelegateProtocol? {
        return super.bidSDK_base(bidNetworkAdapterProtocol, appId, "io.renreria.networks.liftoff.BIDLiftoffSDK")
    }

    /**
     * LiftOff uses a single fullscreen entry point and picks rewarded or interstitial through
     * isRewarded.
     */
    override fun bidFullscreen(
        bidFullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?,
        adTag: String?,
        isRewarded: Boolean
    )
            : BIDFullscreenAdapterDelegateProtocol? {
        // The class name string must match the adapter's declared name exactly, including case.
        return super.bidFullscreen_base(bidFullscreenAdapterProtocol,adTag,isRewarded,"io.renreria.networks.liftoff.BIDLiftoffFullscreen")
    }

    override fun bidBanner(
        bidBannerAdapterProtocol: BIDBannerAdapterProtocol?,
        theAdTag: String?,
        container: LinearLayout
    )
            : BIDBannerAdapterDelegateProtocol? {
        // The container is non-null, unlike the adapter and tag, and goes to the base helper with
        // the banner class name.
        return super.bidBanner_base(bidBannerAdapterProtocol,theAdTag,container,"io.renreria.networks.liftoff.BIDLiftoffBanner")
    }

}
