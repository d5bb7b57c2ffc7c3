package io.renreria.sdk.protocols

/**
 * Callbacks a fullscreen adapter reports to; errors arrive as plain strings.
 */
interface BIDFullscreenAdapterProtocol : BIDRevenueAdapterProtocol {

    /**
     *  Will be called when an interstitial ad is attempted to load but fails.
     *
     */
    fun onAdFailedToLoadWithError(error: String)

    /**
     *  Will be called when the ad has been successfully loaded and assets are ready to
     *  be shown.
     */
    fun onAdLoaded()

    /**
     *  Will be called when an ad is clicked
     */
    fun onClick()

    /**
     *  Will be called when an interstitial ad will be successfully presented.
     */
    fun onDisplay()

    /**
     *  Will be called when an interstitial ad failed to present from application.
     *
     */
    fun onFailedToDisplay(error: String)

    /**
     * Also tells the receiver whether the failed ad should be closed.
     */
    fun onFailedToDisplay(error: String, andToClose: Boolean)

    /**
     *  Will be called when an ad is completed
     */
    fun onReward()

    /**
     *  Will be called when an interstitial is hidding
     */
    fun onHide()

    override fun onRevenue(revenue: Double?, precision: String?)

}
