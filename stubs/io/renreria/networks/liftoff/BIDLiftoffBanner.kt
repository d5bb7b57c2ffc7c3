package io.renreria.networks.liftoff

// Stands in for the Liftoff adapter library's banner ad, which the Liftoff factory loads by this name.

import android.content.Context
import android.graphics.Color
import io.renreria.networks.StandInBanner
import io.renreria.sdk.AdFormat
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol

class BIDLiftoffBanner(protocol: BIDBannerAdapterProtocol?, tag: String?, format: AdFormat?) :
    StandInBanner(protocol, tag, format, Color.GREEN) {
    /** A bid's ad loads like any other; its markup becomes the placeholder's content description. */
    override fun load(context: Any, bid: RenreriaBid?) {
        load(context)
        nativeAdView()?.get()?.contentDescription = bid?.nativeBid?.toString()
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
