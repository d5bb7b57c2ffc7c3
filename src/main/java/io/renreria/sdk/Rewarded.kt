package io.renreria.sdk

import android.app.Activity

/**
 * Class that can be used to display a rewarded ad
 *
 * @param activity - Activity in which the ad will be displayed
 */
class Rewarded(
    activity: Activity
) : FullscreenAd(AdFormat.rewarded, activity)
