package io.renreria.sdk

import android.annotation.SuppressLint
import android.app.Activity

/**
 * The banner view an app creates, adds to its layout and drives through [BannerViewBase].
 */
@SuppressLint("ViewConstructor")
class BannerView(activity: Activity) : BannerViewBase(activity)
