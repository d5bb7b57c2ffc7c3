package io.renreria.sdk

import android.app.Activity

/**
 * Class that can be used to display an interstitial ad
 *
 * @param activity - Activity in which the ad will be displayed
 */
class Interstitial(
    activity: Activity,
) : FullscreenAd(AdFormat.interstitial, activity)
