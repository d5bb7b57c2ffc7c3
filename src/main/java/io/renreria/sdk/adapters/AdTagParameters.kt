/*
 * Holds one ad tag's settings as four mutable, nullable values: tag, ecpm, bidding flag, rate.
 */
package io.renreria.sdk.adapters

data class AdTagParameters (
    var adTag: String?,
    var ecpm: Double?,
    var isInAppBidding: Boolean?,
    var rate: Double?
)
