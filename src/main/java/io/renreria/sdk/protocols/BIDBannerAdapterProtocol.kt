/*
 * Callbacks a banner adapter uses to report load, display, hide, click and revenue events back.
 */
package io.renreria.sdk.protocols

interface BIDBannerAdapterProtocol : BIDRevenueAdapterProtocol {

    fun onLoad()
    fun onFailedToLoad(error: Error)
    fun onHide()
    fun onDisplay()
    fun onFailedToDisplay(error: Error)
    fun onClick()
    override fun onRevenue(revenue: Double?, precision: String?)
}
