/*
 * Shows one fullscreen ad by walking a waterfall of Showable networks in order until one displays.
 * show copies the waterfall and passes the copy to showAdRecursively. That method takes the first
 * network, lets loadAdIfNeeded serve it from cache or load it, and then shows it. Each failure
 * records an error and moves on to the rest. finishShowAd ends the session, reporting success, the
 * collected errors and the uid of the networks actually tried to the stored completion, while
 * SessionLogs gets an entry for each cache hit, load, show and the final result.
 */
package io.renreria.sdk.mediation

import android.app.Activity
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.Errors
import io.renreria.sdk.IFullscreenDelegate
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.logs.SessionLogItem
import io.renreria.sdk.logs.SessionLogs
import java.lang.ref.WeakReference
import java.util.UUID

internal class ShowSession {

    companion object{
        /**
         * Returns false for an empty waterfall or when every entry is cache-only with nothing
         * ready; one cache-only network with a ready ad is enough to return true.
         */
        fun canShowAd(waterfall: Array<Showable>):Boolean
        {
            // An ad can be shown if some network may load one or already has one cached
            for (s in waterfall){
                if (!(s.cachePolicy() == CachePolicy.UseCacheAdDontLoad && !s.isAdReady()))
                {
                    return true
                }
            }
            return false
        }
    }

    var waterfall: Array<Showable>

    public val format : AdFormat
    public val ownerId : String?

    val BID_AD_LOAD_TIMEOUT = 10.0

    /**
     * Set by finishShowAd, after which adDidShow holds whether any network showed.
     */
    var finished: Boolean = false
    var adDidShow: Boolean = false

    public val waterfallId: String
    public val sessionId: String
    val ownerIdLogSuffix: String
    private val TAG: String
    /**
     * Gathers entries from every network across the whole session and is handed to the completion
     * as an array.
     */
    private var errors: MutableList<Error> = ArrayList()

    private val logs: SessionLogs

    /**
     * Kept between show and finishShowAd, which calls it and then clears it.
     */
    var completion: ((didShowAd: Boolean, error: Array<Error>, waterfallId: String) -> Unit)? = null

    constructor(waterfall: Array<Showable>,  format: AdFormat, ownerId: String?){
        this.waterfall = waterfall
        this.format = format
        this.ownerId = ownerId
        this.waterfallId = Waterfall.uidForWaterfall(this.waterfall)
        this.sessionId = UUID.randomUUID().toString()
        ownerIdLogSuffix = if (ownerId == null) "" else ":$ownerId"
        // The tag joins the format name, the optional owner suffix, the first three characters of
        // the session id and the waterfall uid.
        TAG = "${format.name}${ownerIdLogSuffix} Show[${sessionId.take(3)}:${waterfallId}]"
        logs = SessionLogs(sessionId, Waterfall.waterfallUids(this.waterfall), waterfallId, format.slug())
    }

    fun appendError(e: Error?, networkId: Int) {
        if (e != null) {
            errors.add(e)
        } else { // it is to confirm success of one of the networks
            errors.add(Error("SUCCESS $networkId"))
        }
    }

    fun show(
              delegate: WeakReference<IFullscreenDelegate>,
              activitySource: ()-> Activity,
              completion: (Boolean, Array<Error>, String) -> Unit )
    {

        this.completion = completion
        // Copies into a new list so showAdRecursively can remove entries while this.waterfall
        // stays whole; finishShowAd compares the two to find which networks were tried.
        val wfArrayList = ArrayList<Showable>()
        for (i in waterfall) {
            wfArrayList.add(i)
        }

       showAdRecursively(wfArrayList, delegate, activitySource)
    }

    fun loadAdIfNeeded(
        showable: Showable,
        activitySource: ()-> Activity,
        completion: (Boolean, Error?) -> Unit
    ) {
        // Three cases: a ready ad is used unless the policy is LoadAdDontCache, which reloads even
        // then; a cache-only network with no ad fails with Errors.notReady; anything else starts a
        // fresh load.
        val hasCached = showable.isAdReady()
        if (hasCached && showable.cachePolicy() != CachePolicy.LoadAdDontCache) {
            logs.onNetworkGetFromCacheSucceded(showable.uid())
            completion(true, null)
            return
        }
        if (!hasCached && showable.cachePolicy() == CachePolicy.UseCacheAdDontLoad) {
            val e = Errors.notReady
            logs.onNetworkGetFromCacheFailed(showable.uid(), e)
            completion(false, e)
            return
        }

        val log = logs.onNetworkStartLoadingAd(showable.uid())
        // An Error thrown synchronously by loadAd is reported through the same completion as a
        // failure, so the caller gets one result either way.
        try {
            showable.loadAd(BID_AD_LOAD_TIMEOUT, activitySource) { _, _, error ->
                log.finish(error)
                completion(error == null, error)

            }
        } catch (error: Error) {
            log.finish(error)
            completion(false, error)
        }
    }

    fun showAdRecursively(waterfall: ArrayList<Showable>,
                                  delegate: WeakReference<IFullscreenDelegate>,
                                  activitySource: () -> Activity)
    {
        // Reached when every network failed; with nothing remaining, finishShowAd reports all
        // entries as tried.
        if (waterfall.isEmpty())
        {
            finishShowAd( false, waterfall /*remainingMediatables:*/)
            return
        }


        // Takes and drops the first entry so each recursive call works on a shorter remainder.
        val showable = waterfall[0]
        waterfall.remove(showable)

        loadAdIfNeeded(showable, activitySource) { didLoad, loadError ->

            if (!didLoad) {
                appendError(loadError, showable.uid())
                showAdRecursively(waterfall, delegate, activitySource)
                return@loadAdIfNeeded
            }

            val waitForAdToAppear = showable.shouldWaitForAdToAppear()

            val adInfo = AdInfo(format).also {
                it.showSessionId = this.sessionId
                it.waterfallId = this.waterfallId
                it.networkId = showable.uid()
            }

            // Every call updates and returns the same AdInfo instance, clearing adTag and storing
            // the given ad.
            val container:(Any?)->AdInfo = {ad: Any? ->
                adInfo.adTag = null
                adInfo.ad = ad
                adInfo
            }

            var log: SessionLogItem? = null

            try {
                // Without waiting, show gets no completion and success is declared as soon as show
                // returns without throwing.
                if (!waitForAdToAppear) {

                    // If the delegate was collected, Errors.invalidDelegate is thrown and handled
                    // below like any show failure, moving to the next network.
                    val fullscreenDelegate = delegate.get() ?: throw Errors.invalidDelegate
                    fullscreenDelegate.let {
                        showable.show( it, container, null)
                    }
                } else {
                    val fullscreenDelegate = delegate.get() ?: throw Errors.invalidDelegate
                    fullscreenDelegate.let {
                        showable.show(it, container, { canContinue, showError->

                            log?.finish(showError)

                            if (showError != null)
                            {
                                appendError(showError, showable.uid())

                                // canContinue decides whether a show error moves on to the next
                                // network or ends the session as failed.
                                if (canContinue) {
                                    showAdRecursively(waterfall, delegate, activitySource)
                                }
                                else{
                                    finishShowAd(false, waterfall /*remainingMediatables:*/)
                                }
                                return@show
                            }

                            finishShowAd(true, waterfall /*remainingMediatables:*/)
                        })
                    }
                }
            } catch (error: Error) {
                logs.onNetworkShowFailed(showable.uid(), error)
                appendError(error, showable.uid())
                showAdRecursively(waterfall, delegate, activitySource)

                return@loadAdIfNeeded
            }
            if (!waitForAdToAppear) {
                logs.onNetworkShowSucceded(showable.uid())
                finishShowAd( true, waterfall /*remainingMediatables:*/)
            } else {
                log = logs.onNetworkStartShowingAd(showable.uid())
            }
        }
    }

    internal fun finishShowAd(didShowAd: Boolean, remainingMediatables: ArrayList<Showable>) {

        finished = true
        adDidShow = didShowAd
        logs.onFinishSessionWithSuccess(didShowAd)

        // Example: with waterfall A, B, C, where A fails and B shows, C remains, so the completion
        // gets success and the uid built from A and B.
        if (this.completion != null) {
            val allNetworks = ArrayList<Showable>()
            for (s in waterfall) {
                if (!remainingMediatables.contains(s)) {
                    allNetworks.add(s)
                }
            }
            completion?.let { it(didShowAd, errors.toTypedArray(), Waterfall.uidForWaterfall(allNetworks.toTypedArray())) }
        }

        // Once cleared, a later finishShowAd call still updates state and logs but does not call
        // the completion again.
        completion = null
    }
}
