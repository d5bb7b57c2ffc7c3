package io.renreria.networks.liftoff

// Stands in for the Liftoff adapter library's fullscreen ad, which the Liftoff factory loads by this name.

import android.content.Context
import io.renreria.networks.StandInFullscreen
import io.renreria.sdk.AdFormat
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol

class BIDLiftoffFullscreen(protocol: BIDFullscreenAdapterProtocol?, tag: String?, isRewarded: Boolean) :
    StandInFullscreen(protocol, tag, isRewarded) {
    /** The markup of the bid the ad was loaded with, null for a waterfall load. */
    var markup: String? = null

    override fun load(context: Any, bid: RenreriaBid?) {
        markup = bid?.nativeBid?.toString()
        load(context)
    }

    companion object {
        /** The adapter library's bid entry point, the same as the banner's. */
        fun bid(
            context: Context?,
            requester: RenreriaBidRequester?,
            adTag: String?,
            bidParamOne: String?,
            bidParamTwo: String?,
            format: AdFormat?,
            completion: (RenreriaBid?, Error?) -> Unit
        ) = BIDLiftoffBanner.bid(context, requester, adTag, bidParamOne, bidParamTwo, format, completion)
    }
}
