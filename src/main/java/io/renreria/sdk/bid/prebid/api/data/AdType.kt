/*
 * PrebidConfig.toImp checks a set of these to choose which impression objects it writes.
 */
package io.renreria.sdk.bid.prebid.api.data

/**
 * BANNER asks for a banner impression, VAST for a video one.
 */
enum class AdType {
    BANNER,
    VAST
}
