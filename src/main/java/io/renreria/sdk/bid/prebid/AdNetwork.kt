/*
 * Values PrebidSdk.setAdNetwork accepts; there is one.
 */
package io.renreria.sdk.bid.prebid

/**
 * The network whose adapter asks for bids.
 */
enum class AdNetwork {
    VUNGLE
}
