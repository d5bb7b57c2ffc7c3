/*
 * Auction code reads price, which may be null, then calls onWin with the competitor's values or
 * onLose with the winner's and its own.
 */
package io.renreria.sdk.bid

/**
 * A bid a network returned: the network's own bid object, its price and the auction outcome
 * notifications.
 */
interface RenreriaBid {
    val nativeBid: Any?
    val price: Double?
    fun onWin(competitorPrice: Double?, competitorNetwork: String?)
    fun onLose(winnerPrice: Double?, winnerNetwork: String?, bidPrice: Double?, bidNetwork: String?)
    fun onImpression()
}
