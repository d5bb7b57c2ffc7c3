/*
 * Serves as the base for fullscreen ad types. enable builds a Waterfall for the given format and
 * network and a CacheController over it, and the other methods read that waterfall. isAdReady and
 * show depend on enable having run first, since until then wf and format are null. In that state
 * isAdReady reports false and show throws. Both the Waterfall and the CacheController receive the
 * activityForLoadAd lambda, which looks up the activity through the weakly held loadDelegate on
 * every call, so it returns null once that delegate has been collected.
 */
package io.renreria.sdk

import android.app.Activity

import io.renreria.sdk.cache.CacheController
import io.renreria.sdk.mediation.Networks
import io.renreria.sdk.mediation.ShowSession
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.mediation.WaterfallUpdateDelegate

import java.lang.ref.WeakReference

open class Fullscreen {
    var loadDelegate: WeakReference<IFullscreenLoadDelegate>? = null
    var wf: Waterfall? = null
    var format: AdFormat? = null;
    var nt: Networks? = null;
    open fun TAG() : String {
        return (format?.name ?: "") + " Fullscreen"
    }
    val activityForLoadAd : ()-> Activity? = {
        loadDelegate?.get()?.activityForLoadAd()
    }
    var cacheController: CacheController? = null;

    /**
     Designated initializer for each child classes
     */
    open fun enable(
            format: AdFormat,
            activity : Activity,
            network: Networks
    ) {
        BIDLog.d("mylog", "startfullscreen")
        this.format = format
        nt = network
        wf =
                Waterfall(format, network, null, activityForLoadAd)
        wf?.addUpdateListener(listener)
        cacheController = wf?.let { CacheController(activityForLoadAd, it) }
    }

    /**
     Checks if internal waterfall of this framework contains any ad(s) that is ready to be shown
     */
    fun isAdReady(): Boolean {
        val allAds = wf?.waterfall
        if (allAds == null) {
            return false
        }

        return ShowSession.canShowAd(allAds.toTypedArray())
    }

    /**
     Shows availale ad from cache if any, otherwise fires an error
     */
    fun show(delegate: WeakReference<IFullscreenDelegate>?) {
        BIDLog.d(TAG(), "showWithDelegate")
        // Because format is checked before delegate, a missing format is reported as an internal
        // error even when delegate is also null.
        val adFormat = format ?: throw Error("Internal error. Format cannot be null")
        if (delegate == null) throw Error("Ad is null")
        val waterfall = wf?.waterfall ?: throw Error("Ad is null")
        ShowSession(waterfall.toTypedArray(), adFormat, null).show(
                delegate,
                {delegate.get()?.activityForShowAd() },
                { canContinue, errors, _ ->
                    if (errors.isNotEmpty()) {
                        for (error in errors) {
                            BIDLog.d(TAG(), "show completed with error ${error.message}. canContinue = $canContinue")
                        }
                        BIDLog.d(TAG(), "All networks did FAILED to show ad")
                        delegate.get()?.allNetworksDidFailToDisplayAd()
                    } else {
                        BIDLog.d(TAG(), "show completed with success. canContinue = $canContinue")
                    }
                    // This runs in the completion callback on both the error and success paths, so
                    // the cache is refilled after every show attempt.
                    cacheController?.cacheWaterfall()
                })
    }

    val listener : WaterfallUpdateDelegate = object : WaterfallUpdateDelegate {
        override fun update(wf: Waterfall) {
            println("waterfall updated")
        }
    }
}
