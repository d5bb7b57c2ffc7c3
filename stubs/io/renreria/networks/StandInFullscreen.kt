package io.renreria.networks

// Stands in for the fullscreen (interstitial and rewarded) ad of an ad network's adapter library;
// the stand-in network adapters of unity/ and liftoff/ extend it.

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol

/**
 * Loads at once unless the tag contains "nofill". Showing covers the activity with a plain
 * placeholder view; a tap on it reports a click, and [Placeholder.close] reports the reward
 * (rewarded only) and then the hide.
 */
open class StandInFullscreen(
    private val protocol: BIDFullscreenAdapterProtocol?,
    private val tag: String?,
    private val isRewarded: Boolean
) : BIDFullscreenAdapterDelegateProtocol {
    private var ready = false

    override fun load(context: Any) {
        if (tag?.contains("nofill") == true) {
            protocol?.onAdFailedToLoadWithError("No fill for $tag")
        } else {
            ready = true
            protocol?.onAdLoaded()
        }
    }

    override fun show(activity: Activity?) {
        ready = false
        activity!!.addContentView(Placeholder(activity),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        protocol?.onDisplay()
    }

    override fun readyToShow() = ready
    override fun shouldWaitForAdToDisplay() = false
    override fun activityNeededForShow() = true
    override fun activityNeededForLoad() = false
    override fun destroy() {}

    companion object {
        /** The placeholder a stand-in fullscreen ad put on [activity]. */
        fun shownOn(activity: Activity): Placeholder {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
            return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<Placeholder>().single()
        }
    }

    inner class Placeholder(context: Context) : View(context) {
        init {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener { protocol?.onClick() }
        }

        fun close() {
            (parent as ViewGroup).removeView(this)
            if (isRewarded) protocol?.onReward()
            protocol?.onHide()
        }
    }
}
