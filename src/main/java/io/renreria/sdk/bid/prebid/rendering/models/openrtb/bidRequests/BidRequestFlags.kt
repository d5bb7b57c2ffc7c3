/*
 * Request-wide flags; coppa is 0 until set.
 */
package io.renreria.sdk.bid.prebid.rendering.models.openrtb.bidRequests

/**
 * coppa is sent as regs.coppa.
 */
class BidRequestFlags {
    var coppa: Int = 0
}
