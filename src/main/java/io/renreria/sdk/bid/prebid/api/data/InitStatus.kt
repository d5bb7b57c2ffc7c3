/*
 * Result PrebidSdk.initialize passes its callback; FAILED when no bid server is set.
 */
package io.renreria.sdk.bid.prebid.api.data

enum class InitStatus {
    SUCCEEDED,
    FAILED
}
