package io.renreria.sdk

/**
 *  Callback that notifies about received ad revenue data.
 */
interface BIDRevenueDelegate {
    /**
     * Implement this to receive each RevenueAdInfo the SDK reports.
     */
    fun didAdRevenue(revenueAdInfo: RevenueAdInfo)
}
