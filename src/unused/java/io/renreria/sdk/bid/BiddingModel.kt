/*
 * Groups a banner ad with its optional bid and price in one mutable record.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.mediation.BannerAd

data class BiddingModel(
    var banner: BannerAd,
    var bid: RenreriaBid?,
    var price: Double?
)
