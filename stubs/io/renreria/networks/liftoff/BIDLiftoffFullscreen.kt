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

    override fun load(context: Any, renreRiaBid: RenreriaBid?) {
        markup = renreRiaBid?.nativeBid?.toString()
        load(context)
    }

    companion object {
        /**
         * The adapter library's bid entry point: asks the SDK's requester for a bid on the ad tag,
         * with the library's bidding token and the two bid parameters as app id and account id.
         */
        fun bid(
            context: Context?,
            requester: RenreriaBidRequester?,
            adTag: String?,
            bidParamOne: String?,
            bidParamTwo: String?,
            format: AdFormat?,
            completion: (RenreriaBid?, Error?) -> Unit
        ) {
            requester?.requestBidsWithCompletion(BIDDING_TOKEN, adTag, bidParamOne, bidParamTwo, format, false, false, completion)
                ?: completion(null, Error("No bid requester"))
        }

        const val BIDDING_TOKEN = "liftoff-bidding-token"
    }
}
