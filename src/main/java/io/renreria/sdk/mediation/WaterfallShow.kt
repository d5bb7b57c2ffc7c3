/*
 * Runs one show cycle over an ordered list of ad networks, trying each in turn until one shows or
 * the list runs out. startShow copies the waterfall and hands it to showFromWaterfall, which takes
 * the head, asks tryShowAd for a ready ad from cache or by loading, then calls the network's show.
 * On failure it recurses on the shortened list; on success or a stop it ends through finishShow.
 * The session log, tracker and error list are shared across all steps, and finishShow reports the
 * collected errors and then clears completion. hasReadyAd checks a waterfall without starting a
 * show.
 */
package io.renreria.sdk.mediation

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BIDRevenueDelegate
import io.renreria.sdk.analytics.AdEvent
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.logs.SessionLogItem
import io.renreria.sdk.logs.SessionLogs
import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Per-show-cycle state for a mediation waterfall, driven through [startShow].
 */
class WaterfallShow(
    var waterfall: Array<AdNetwork>,
    var bid: BiddingModel?,
    val format: AdFormat,
    val label: String?,
) {
    /**
     * Passed unchanged to every loadAd call made by tryShowAd.
     */
    val timeout: Double = 10.0

    val waterfallId = AdMediator.IdBuilder.waterfallId(waterfall)

    val showSessionId: String = UUID.randomUUID().toString()

    /**
     * A label "banner" gives ":banner" and a null label gives nothing, so unlabelled shows keep
     * the bare format name in logTag.
     */
    val logSuffix: String = if (label == null) "" else ":$label"
    /**
     * Only the first three characters of the session id are used, enough to tell log lines of
     * different show cycles apart.
     */
    private val logTag: String = "${format.name}$logSuffix Show[${showSessionId.take(3)}:$waterfallId]"

    private val log: SessionLogs = SessionLogs(
        showSessionId,
        AdMediator.IdBuilder.networkIds(waterfall),
        waterfallId,
        format.slug(),
    )

    /**
     * Both flags are written only by finishShow.
     */
    var finished: Boolean = false
    var succeeded: Boolean = false
    private var tracker: AnalyticsTracker? = null

    /**
     * Set by startShow and reset to null right after finishShow invokes it.
     */
    var completion: ((Boolean, Array<Error>, AdNetwork?, String) -> Unit)? = null

    /**
     * Filled by recordResult in attempt order and handed to completion as an array when the cycle
     * ends.
     */
    private var errors: MutableList<Error> = mutableListOf()

    // Handed to each network's show, so the shown ad can report its revenue.
    private var revenueDelegate: BIDRevenueDelegate? = null

    /**
     * Kicks off the recursive [showFromWaterfall] walk. [completion] is invoked by
     * [finishShow] once the cycle resolves.
     */
    fun startShow(
        showDelegate: Any,
        from: WeakReference<Activity>? = null,
        revenueDelegate: BIDRevenueDelegate? = null,
        completion: (Boolean, Array<Error>, AdNetwork?, String) -> Unit,
    ) {
        BIDLog.d(logTag, "show started")
        this.completion = completion
        this.revenueDelegate = revenueDelegate
        // The copy is consumed head-first, so this.waterfall stays whole for position lookups and
        // for the tried-networks id built in finishShow.
        showFromWaterfall(ArrayList(waterfall.toList()), showDelegate, from)
    }

    /**
     * Single-cycle attempt for [showable]. Fast-path on cache hit, adNotReady on
     * cacheOnly miss, otherwise load with log and tracker. Calls [completion] with (success, error).
     */
    fun tryShowAd(
        showable: AdNetwork,
        from: WeakReference<Activity>? = null,
        showDelegate: Any? = null,
        info: AdInfo?,
        completion: (Boolean, Error?) -> Unit,
    ) {
        // A fresh tracker replaces the previous one on every attempt, so finishShow marks success
        // only on the tracker of the last network tried.
        tracker = AnalyticsTracker.showFactory.create(
            showSessionId,
            AdMediator.IdBuilder.networkIds(waterfall),
            waterfallId,
            format.slug()
        )

        val isReady = showable.isAdReady()
        // A ready ad is reused unless the policy is LoadAdDontCache; a ready ad under that policy
        // falls through and is loaded again.
        val cachedAll = isReady && showable.cachePolicy() != CachePolicy.LoadAdDontCache
        if (cachedAll) {
            log.onNetworkGetFromCacheSucceded(showable.networkId())
            tracker?.trackCached(showable.networkId(), null)
            completion(true, null)
            return
        }

        // A cache-only network with nothing ready fails at once with adNotReady and is never asked
        // to load.
        if (!isReady && showable.cachePolicy() == CachePolicy.UseCacheAdDontLoad) {
            val noAdError = AdErrors.adNotReady
            log.onNetworkGetFromCacheFailed(showable.networkId(), noAdError)
            tracker?.trackCached(showable.networkId(), noAdError)
            completion(false, noAdError)
            return
        }

        val adShowLog = log.onNetworkStartLoadingAd(showable.networkId())
        val logWithTracker: AdEvent? = tracker?.startLoadEvent(showable.networkId())
        try {
            // The bid is forwarded only when it belongs to this network; for any other network
            // loadAd gets null.
            val matchingBid = bid?.takeIf {
                it.adNetwork == showable
            }?.bid
            showable.loadAd(timeout, showDelegate, from, matchingBid, info, { ad, _, error ->
                adShowLog.finish(error)
                if (ad is BIDRevenueAdapterProtocol) {
                    logWithTracker?.addParams(ad.trackingParams())
                }
                tracker?.trackLoadResult(logWithTracker, error)
                completion(error == null, error)
            })
        } catch (e: Error) {
            tracker?.trackLoadResult(logWithTracker, e)
            adShowLog.finish(e)
            completion(false, e)
        }
    }

    private fun finishShow(
        success: Boolean,
        ad: AdNetwork?,
        untried: ArrayList<AdNetwork>,
    ) {
        finished = true
        succeeded = success
        tracker?.setSucceeded(success)
        log.onFinishSessionWithSuccess(success)

        if (!success) {
            BIDLog.d(logTag, "No mediatable ready to be displayed")
        }

        // The id covers only networks that were tried: for a waterfall [A, B, C] with C still
        // untried it is the id of [A, B].
        completion?.let { completion ->
            completion(
                success,
                errors.toTypedArray(),
                ad,
                AdMediator.IdBuilder.waterfallId(
                    (
                        waterfall.toList() - untried.toSet()
                    ).toTypedArray()
                )
            )
        }

        this.completion = null
    }

    /**
     * A null error is stored as a placeholder Error holding the network id, so each recorded
     * attempt still leaves one entry.
     */
    fun recordResult(error: Error?, networkId: Int) {
        if (error != null) {
            errors.add(error)
        } else {
            errors.add(Error("SUCCESS $networkId"))
        }
    }

    fun showFromWaterfall(
        waterfall: ArrayList<AdNetwork>,
        showDelegate: Any,
        from: WeakReference<Activity>? = null,
    ) {
        // The show delegate is passed along already wrapped in a weak reference.
        val delegate = showDelegate as WeakReference<*>
        // An exhausted list ends the cycle as a failure; with nothing untried, the reported id
        // spans the whole waterfall.
        if (waterfall.isEmpty()) {
            BIDLog.d(logTag, "No networks to continue")
            finishShow(false, null, waterfall)
            return
        }

        val adNetwork = waterfall[0]
        waterfall.remove(adNetwork)
        // Index in the full waterfall, used only in log text.
        val networkPosition = this.waterfall.indexOf(adNetwork)
        val cachePolicy = adNetwork.cachePolicy()
        val cacheParam = if (cachePolicy == CachePolicy.UseCacheAdDontLoad) "" else " or load"

        BIDLog.d(logTag, "Will get ad from cache __${networkPosition}, ${adNetwork.name()} $cacheParam")

        val info = AdInfo(format).apply {
            showSessionId = this@WaterfallShow.showSessionId
            waterfallId = this@WaterfallShow.waterfallId
            networkId = adNetwork.networkId()
        }

        tryShowAd(adNetwork, from, showDelegate, info) { ready, error ->
            if (!ready) {
                val text = if (adNetwork.cachePolicy() == CachePolicy.UseCacheAdDontLoad) {
                    " get ad from cache"
                } else {
                    " load ad"
                }
                BIDLog.d(logTag, "__[$networkPosition] ${adNetwork.name()} Failed to$text: ${error?.message}")
                recordResult(error, adNetwork.networkId())
                // Recursion goes on with the same list, which already lacks this network.
                showFromWaterfall(waterfall, delegate, from)
                return@tryShowAd
            }

            val text = if (adNetwork.cachePolicy() == CachePolicy.UseCacheAdDontLoad) "cached" else "loaded"
            BIDLog.d(logTag, "__[$networkPosition] /${adNetwork.name()}/ Have $text ad")

            val hasCallback = adNetwork.hasShowCallback()
            // tracker was set by tryShowAd before this callback runs, so it is non-null here.
            val logWithTracker = tracker!!.startShowEvent(adNetwork.networkId())

            // A holder object, because the show callback is built before the load log exists. The
            // log is assigned only after show returns, so a callback that fires synchronously
            // inside show sees null and skips completing it.
            class LogWrapper { var log: SessionLogItem? = null }
            val adLog = LogWrapper()

            BIDLog.d(logTag, "Will show ad $networkPosition, ${adNetwork.name()}")
            try {
                if (!hasCallback) {
                    adNetwork.show(from, delegate, revenueDelegate, info, null)
                } else {
                    adNetwork.show(from, delegate, revenueDelegate, info) { ad, canContinue, error ->
                        if (ad is BIDRevenueAdapterProtocol) {
                            ad.trackingParams()?.let { logWithTracker.addParams(it) }
                        }

                        tracker?.trackShowResult(logWithTracker, error)
                        adLog.log?.finish(error)

                        if (error != null) {
                            BIDLog.d(logTag, "FAILED to show $networkPosition, ${adNetwork.name()}, ${error.localizedMessage}")
                            recordResult(error, adNetwork.networkId())
                            // The network decides whether a failed show lets the next network be
                            // tried or ends the cycle.
                            if (canContinue) {
                                showFromWaterfall(waterfall, delegate, from)
                            } else {
                                // The remaining networks are passed as untried, so they are left
                                // out of the reported waterfall id.
                                finishShow(false, null, waterfall)
                            }
                        } else {
                            BIDLog.d(logTag, "Did show $networkPosition, ${adNetwork.name()}")
                            finishShow(true, adNetwork, waterfall)
                        }
                    }
                }
            } catch (e: Error) {
                // An Error thrown by show counts as a failed show for this network, and the walk
                // moves to the next one.
                log.onNetworkShowFailed(adNetwork.networkId(), e)
                recordResult(e, adNetwork.networkId())
                showFromWaterfall(waterfall, delegate, from)
                return@tryShowAd
            }

            // Without a show callback, returning from show counts as shown, and the cycle
            // finishes immediately.
            if (!hasCallback) {
                tracker?.trackShown(adNetwork.networkId(), null)
                log.onNetworkShowSucceded(adNetwork.networkId())
                finishShow(true, adNetwork, waterfall)
            } else {
                // With a callback, the show log is finished later by that callback, not here.
                adLog.log = log.onNetworkStartShowingAd(adNetwork.networkId())
            }
        }
    }

    companion object {
        /**
         * True as soon as a network may still load, or is cache-only and already holds an ad; an
         * empty array gives false.
         */
        fun hasReadyAd(waterfall: Array<AdNetwork>): Boolean {
            waterfall.forEach {
                if (it.cachePolicy() != CachePolicy.UseCacheAdDontLoad || it.isAdReady()) {
                    return true
                }
            }
            return false
        }
    }
}
