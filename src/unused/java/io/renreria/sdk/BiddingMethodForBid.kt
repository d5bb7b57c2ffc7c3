/*
 * Pairs a network uid with the optional fullscreen and banner bid callers built by
 * BidMethodFactory; either is null when its adapter class or bid method was not found.
 */
package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester

data class BiddingMethodForBid(val uid : Int, val fullscreenBidMethod : ((
    Context,
    RenreriaBidRequester,
    id: String,
    String?,
    sessionId: String,
    AdFormat,
    (RenreriaBid?, Error?) -> Unit
) -> Unit)?, val bannerBidMethod: ((
    Context,
    RenreriaBidRequester,
    id: String,
    String?,
    sessionId: String,
    AdFormat,
    (RenreriaBid?, Error?) -> Unit
) -> Unit)?)
