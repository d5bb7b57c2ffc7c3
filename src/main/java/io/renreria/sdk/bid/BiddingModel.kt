/*
 * Pairs a network with its bid and the price used for ranking.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.mediation.AdNetwork

data class BiddingModel(
    var adNetwork: AdNetwork,
    var bid: RenreriaBid?,
    var price: Double?,
)
