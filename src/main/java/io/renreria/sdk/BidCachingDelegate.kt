/*
 * Links a cache session to its ad: the session reads the weakly held activity and reports each
 * load's result back through finishCaching.
 */
package io.renreria.sdk

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The ad that a cache session loads for: it supplies the activity to load with and hears when a
 * load finishes. A null or message-less error means the ad was cached.
 */
interface BidCachingDelegate {
    val activity: WeakReference<Activity>
    fun finishCaching(adInfo: AdInfo, error: Error?)
}
