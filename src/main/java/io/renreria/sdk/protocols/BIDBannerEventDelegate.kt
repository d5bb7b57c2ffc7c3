/*
 * The adapter takes its container view from here, then reports load, display, display failure and
 * click, each with itself and ad info that may be null.
 */
package io.renreria.sdk.protocols

import android.view.View
import io.renreria.sdk.AdInfo

/**
 * What a banner adapter reports to the banner view that hosts it.
 */
interface BIDBannerEventDelegate {
    fun viewForDisplayBanner(): View
    fun bannerDidLoad(banner: BIDBannerAdapterProtocol, info: AdInfo?)
    fun bannerDidDisplayAd(banner: BIDBannerAdapterProtocol, info: AdInfo?)
    fun bannerDidFailToDisplayAd(banner: BIDBannerAdapterProtocol, info: AdInfo?, error: Error)
    fun bannerDidClickAd(banner: BIDBannerAdapterProtocol, info: AdInfo?)
}
