/*
 * Load-time callbacks. Unlike the show callbacks, didLoad and didFailToLoad always receive a
 * non-null AdInfo.
 */
package io.renreria.sdk

import android.app.Activity

interface BIDFullscreenLoadDelegate {
    fun didLoad(adInfo: AdInfo)
    fun didFailToLoad(adInfo: AdInfo, error: Error)
    /**
     * Read through a weak reference on every load-time call, so it can change between loads.
     */
    fun activityForLoadAd(): Activity?
}
