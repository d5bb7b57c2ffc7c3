/*
 * Contract a banner adapter implements so the SDK can load, show, check and destroy it; revenue
 * defaults to null.
 */
package io.renreria.sdk.protocols

import android.util.Log
import android.view.View
import io.renreria.sdk.bid.RenreriaBid
import java.lang.ref.WeakReference

interface BIDBannerAdapterDelegateProtocol {

    /**
     * Each load default calls the other, so an implementation has to override at least one of
     * them; a non-null bid is only logged.
     */
    fun load(context: Any, bid: RenreriaBid?) {
        if (bid == null) {
            load(context)
        } else {
            Log.e("renreriaSDK", "The current version of the adapter does not support in-app bidding")
        }
    }

    fun load(context: Any) {
        load(context, null)
    }

    fun destroy()
    fun isAdReady(): Boolean
    fun showOnView(view: WeakReference<View>, density: Float): Boolean
    fun nativeAdView(): WeakReference<View>?
    fun activityNeededForLoad(): Boolean
    fun waitForAdToShow(): Boolean

    fun revenue(): Double? {
        return null
    }
}
