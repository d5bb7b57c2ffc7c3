package io.renreria.networks

// Stands in for the banner ad of an ad network's adapter library; the stand-in banner adapters of
// unity/ and liftoff/ extend it.

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.renreria.sdk.AdFormat
import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import java.lang.ref.WeakReference

/**
 * Loading builds a plain placeholder view of the format's size in one solid [color]. Showing adds
 * it to the view the SDK passes and reports the display and a revenue with no value; a tap on it
 * reports a click.
 */
open class StandInBanner(
    private val protocol: BIDBannerAdapterProtocol?,
    @Suppress("UNUSED_PARAMETER") tag: String?,
    private val format: AdFormat?,
    private val color: Int
) : BIDBannerAdapterDelegateProtocol {
    private var placeholder: View? = null

    override fun load(context: Any) {
        placeholder = View(context as Context).apply {
            setBackgroundColor(color)
            setOnClickListener { protocol?.onClick() }
        }
        protocol?.onLoad()
    }

    override fun showOnView(view: WeakReference<View>, density: Float): Boolean {
        val (width, height) = when (format) {
            AdFormat.banner_300x250 -> 300 to 250
            AdFormat.banner_728x90 -> 728 to 90
            else -> 320 to 50
        }
        val container = view.get() as? ViewGroup ?: return false
        // Index 0 puts the new ad under the one shown before, which the banner view then fades out.
        container.addView(placeholder, 0, ViewGroup.LayoutParams((width * density).toInt(), (height * density).toInt()))
        protocol?.onDisplay()
        protocol?.onRevenue(null, null)
        return true
    }

    override fun isAdReady() = placeholder != null
    override fun nativeAdView() = placeholder?.let { WeakReference(it) }
    override fun activityNeededForLoad() = false
    override fun waitForAdToShow() = true
    override fun destroy() {
        (placeholder?.parent as? ViewGroup)?.removeView(placeholder)
    }
}
