/*
 * Ties the generic network factory to the Unity adapters: each override passes its arguments
 * unchanged to the matching base routine and adds only the fully qualified adapter class name for
 * its ad kind.
 */
package io.renreria.sdk

import android.widget.LinearLayout

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class UnityNetworkSdk : NetworkSdkFactory() {

    /**
     * Arguments pass through as given, nulls included.
     */
    override fun bidSDK(bidNetworkAdapterProtocol: BIDNetworkAdapterProtocol?, appId: String?): BIDNetworkAdapterDelegateProtocol? {
        return super.bidSDK_base(bidNetworkAdapterProtocol, appId, "io.renreria.networks.unity.BIDUnitySDK")
    }

    /**
     * The same fullscreen class name serves both rewarded and non-rewarded requests; only
     * isRewarded tells them apart.
     */
    override fun bidFullscreen(bidFullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?, adTag: String?, isRewarded: Boolean): BIDFullscreenAdapterDelegateProtocol? {
        return super.bidFullscreen_base(bidFullscreenAdapterProtocol, adTag, isRewarded, "io.renreria.networks.unity.BIDUnityFullscreen")
    }

    /**
     * Only container is non-null here, so callers must supply a layout to request a banner.
     */
    override fun bidBanner(bidBannerAdapterProtocol: BIDBannerAdapterProtocol?, theAdTag: String?, container: LinearLayout): BIDBannerAdapterDelegateProtocol? {
        return super.bidBanner_base(bidBannerAdapterProtocol, theAdTag, container, "io.renreria.networks.unity.BIDUnityBanner")
    }

}
