/*
 * Contract a fullscreen adapter implements so the SDK can load it, check whether it is ready, show
 * it and destroy it; revenue defaults to null.
 */
package io.renreria.sdk.protocols

import android.app.Activity
import android.util.Log
import io.renreria.sdk.bid.RenreriaBid

interface BIDFullscreenAdapterDelegateProtocol {

    /**
     * A non-null bid only logs an error: nothing loads and no callback is made from here.
     */
    fun load(context: Any, bid: RenreriaBid?) {
        if (bid == null) {
            load(context)
        } else {
            Log.e("renreriaSDK", "The current version of the adapter does not support in-app bidding")
        }
    }

    fun load(context: Any)

    fun show(activity: Activity?)

    fun readyToShow(): Boolean
    fun shouldWaitForAdToDisplay(): Boolean
    fun activityNeededForShow(): Boolean

    fun activityNeededForLoad(): Boolean

    fun revenue(): Double? {
        return null
    }

    fun destroy()
}
