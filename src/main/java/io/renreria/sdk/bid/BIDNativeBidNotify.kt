/*
 * Callbacks that report an auction result; every parameter is nullable, so implementations must
 * handle missing values.
 */
package io.renreria.sdk.bid

interface BIDNativeBidNotify {
    fun winNotify(secPrice: Double?, secBidder: String?)
    fun loseNotify(firstPrice: Double?, firstBidder: String?, lossReason: Int?)
}
