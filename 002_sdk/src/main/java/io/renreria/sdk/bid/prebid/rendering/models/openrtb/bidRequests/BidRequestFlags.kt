package io.renreria.sdk.bid.prebid.rendering.models.openrtb.bidRequests

/**
 * flag is sent as regs.coppa.
 */
class BidRequestFlags {
    var flag: Int = 0
}
