/*
 * onRevenue accepts a null amount or precision; trackingParams returns a map with no null values.
 */
package io.renreria.sdk.protocols

/**
 * Implemented by the per-ad wrappers: they receive the network's revenue report and give the
 * values analytics attaches to the ad's events.
 */
interface BIDRevenueAdapterProtocol {
    fun onRevenue(revenue: Double?, precision: String?)
    fun trackingParams(): Map<String, Any>
}
