/*
 * Namespace for the response type ModelController passes to onResponse.
 */
package io.renreria.sdk.bid.prebid.rendering.networking

class NetworkTask {
    /**
     * The body of a 200 answer from the bid server.
     */
    class BidResponse(val body: String?)
}
