/*
 * Reads display metrics from the context's resources, giving null when the context returns no
 * resources.
 */
package io.renreria.sdk.analytics

import android.content.Context
import android.util.DisplayMetrics

/**
 * Screen size for the analytics back-ends' device properties.
 */
internal object DisplayUtils {
    fun getDisplayMetrics(context: Context): DisplayMetrics? = context.resources?.displayMetrics
}
