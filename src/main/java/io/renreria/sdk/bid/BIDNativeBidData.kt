/*
 * Pairs a native bid object of any type with its price and the callbacks for its auction result.
 */
package io.renreria.sdk.bid

data class BIDNativeBidData(
    val nativeBid: Any,
    val price: Double,
    val bidNativeBidNotify: BIDNativeBidNotify
)
