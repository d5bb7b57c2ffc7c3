package io.renreria.sdk.bid

import io.renreria.sdk.mediation.AdNetwork

/**
 * Pairs a network with its bid and price; either may be absent.
 */
data class BiddingModel (
    var ads: AdNetwork,
    var bid: RenreriaBid?,
    var price: Double?
)
