/*
 * Show-time callbacks for a fullscreen ad. Every callback except allNetworksDidFailToDisplayAd
 * takes an AdInfo that may be null.
 */
package io.renreria.sdk

import android.app.Activity

interface BIDFullscreenDelegate {
    fun didDisplayAd(adInfo: AdInfo?)
    fun didClickAd(adInfo: AdInfo?)
    fun didHideAd(adInfo: AdInfo?)
    fun didFailToDisplayAd(adInfo: AdInfo?, error: Error)
    fun allNetworksDidFailToDisplayAd()

    /**
     * May return null. FullscreenAd.showWithDelegate queries it at show time, not when the delegate is attached.
     */
    fun activityForShowAd(): Activity?
}
