/*
 * Every callback names the banner view that raised it, so one delegate can serve several banners.
 * adInfo may be null.
 */
package io.renreria.sdk

/**
 *  Callbacks a banner view sends to the app.
 */
interface BIDBannerViewDelegate {
    fun adViewDidLoadAd(bannerView: BannerView, adInfo: AdInfo?)
    fun adViewDidDisplayAd(bannerView: BannerView, adInfo: AdInfo?)
    fun adViewDidFailToDisplayAd(bannerView: BannerView, adInfo: AdInfo?, error: Error)
    fun adViewClicked(bannerView: BannerView, adInfo: AdInfo?)
    fun allNetworksFailedToDisplayAd(bannerView: BannerView)
}
