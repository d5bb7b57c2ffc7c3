/*
 * Tries the networks of a mediation waterfall one at a time, in array order, until one of them
 * shows an ad, then reports the outcome once through a stored completion callback. show copies the
 * waterfall into a mutable list, and showNext takes networks from the front of that list. For each
 * network, showAd either accepts a ready cached ad, fails a cache-only network that has nothing
 * ready, or starts a load. showNext then displays the ad or moves on to the next network. Errors,
 * the shared CacheLog and the analytics tracker are all updated before finish calls the completion
 * and clears it.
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
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.logs.CacheLog
import io.renreria.sdk.logs.CacheLogEntry
import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The session id is fixed at construction, so every network tried by one instance logs and tracks
 * under the same session.
 */
class WaterfallShow(waterfall: Array<AdNetwork>, bidSelection: BiddingModel?, format: AdFormat, tag: String?) {
    val format: AdFormat
    val tag: String?
    val waterfallId: String
    val showSessionId: String
    var waterfall: Array<AdNetwork>
    var bidSelection: BiddingModel?
    val timeout = 10.0
    var finished = false
    var succeeded = false
    private val logger: CacheLog
    private var analytics: AnalyticsTracker? = null
    /**
     * Stored because networks answer through callbacks; finish calls it at most once and then sets
     * it to null.
     */
    var completion: ((succeeded: Boolean, errors: Array<Error>, showedNetwork: AdNetwork?, triedNetworksIds: String) -> Unit)? = null
    private val logTag: String
    // TODO: check if need errors for each ad separately
    private var errors = mutableListOf<Error>()
    val tagSuffix: String

    init {
        this.waterfall = waterfall
        this.bidSelection = bidSelection
        this.format = format
        this.tag = tag
        waterfallId = MediationNetworks.networkNames.waterfallId(waterfall)
        showSessionId = UUID.randomUUID().toString()
        tagSuffix = if (tag == null) "" else ":${tag}"
        // Combines the format name, the optional ":tag" suffix, the first three characters of the
        // session id and the waterfall id.
        logTag = "${format.name}$tagSuffix Show[${showSessionId.take(3)}:$waterfallId]"
        logger = CacheLog(showSessionId, MediationNetworks.networkNames.networkList(waterfall), waterfallId, format.slug())
    }

    /**
     * A null error still adds an entry, labelled with the given index, so every call adds exactly
     * one entry.
     */
    fun addError(error: Error?, index: Int) {
        if (error != null) {
            errors.add(error)
        } else {
            errors.add(Error("SUCCESS $index"))
        }
    }

    fun show(showDelegate: Any, delegate: BIDRevenueDelegate?, weakTargetActivity: WeakReference<Activity>? = null, completion: (succeeded: Boolean, errors: Array<Error>, showedNetwork: AdNetwork?, triedNetworksIds: String) -> Unit) {
        BIDLog.d(logTag, "show started")
        this.completion = completion
        // Works on a copy so that taking networks off the list leaves this.waterfall intact; index
        // lookup and finish both read the full array.
        val ads = ArrayList<AdNetwork>()
        for (item in waterfall) {
            ads.add(item)
        }
        showNext(ads, delegate, showDelegate, weakTargetActivity)
    }

    fun showAd(showable: AdNetwork, weakTargetActivity: WeakReference<Activity>? = null, showDelegate: Any? = null, info: AdInfo?, completion: (success: Boolean, error: Error?) -> Unit) {
        // A new tracker replaces the previous one on each call, so finish reports to the tracker
        // of the last network tried.
        analytics = AnalyticsTracker.start(showSessionId, MediationNetworks.networkNames.networkList(waterfall), waterfallId, format.slug())
        val isReady = showable.isAdReady()
        // A ready ad is used straight from cache unless the policy forbids caching; no load is
        // started.
        if (isReady && showable.cachePolicy != CachePolicy.LoadAdDontCache) {
            logger.logSuccess(showable.networkId)
            analytics?.trackShow(showable.networkId, null)

            completion(true, null)
            return
        }
        // A cache-only network with nothing ready fails at once instead of loading.
        if (!isReady && showable.cachePolicy == CachePolicy.UseCacheAdDontLoad) {
            val error = AdErrors.getAdNotReady()
            logger.logFailure(showable.networkId, error)
            analytics?.trackShow(showable.networkId, error)
            completion(false, error)
            return
        }
        val logEntry = logger.entryFor(showable.networkId)
        val event: AdEvent? = analytics?.startEvent(showable.networkId)
        try {
            // The bid is passed only to the network that the bidding model picked; every other
            // network loads with a null bid.
            val bidding = bidSelection
            var bid: RenreriaBid? = null
            if (bidding != null) {
                if (bidding.adNetwork == showable) {
                    bid = bidding.bid
                }
            }
            showable.show(timeout, showDelegate, weakTargetActivity, bid, info, { ad, hasGotCached, error ->
                logEntry.setError(error)
                if (ad is BIDRevenueAdapterProtocol) {
                    event?.addParams(ad.trackingParams())
                }
                analytics?.finishEvent(event, error = error)
                // Any error counts as a failure, even one with a null message.
                completion(error == null, error)
            })
        } catch (e: Error) {
            analytics?.finishEvent(event, error = e)
            logEntry.setError(e)
            completion(false, e)
        }
    }

    fun showNext(waterfall: ArrayList<AdNetwork>, delegate: BIDRevenueDelegate?, showDelegate: Any, weakTargetActivity: WeakReference<Activity>? = null) {
        // the networks show the ad through a weak reference to the show delegate
        val weakShowDelegate = showDelegate as WeakReference<*>
        // This is where the recursion ends when every network has failed.
        if (waterfall.isEmpty()) {
            BIDLog.d(logTag, "No networks to continue")
            finish(false, null, waterfall)
            return
        }

        val currentAd = waterfall[0]
        // Removing the head shortens the list on each step, so the recursion always ends.
        waterfall.remove(currentAd)
        // Looked up in the full array so that logs show the network's original position.
        val index = this.waterfall.indexOf(currentAd)
        val shortCacheMessage = if (currentAd.cachePolicy == CachePolicy.UseCacheAdDontLoad) "" else " or load"
        BIDLog.d(logTag, "Will get ad from cache __$index, ${currentAd.name()} $shortCacheMessage")

        val info = AdInfo(format)
        info.showSessionId = showSessionId
        info.waterfallId = waterfallId
        info.networkId = currentAd.networkId

        showAd(currentAd, weakTargetActivity, showDelegate, info) { success, error ->
            if (!success) { // check if there is error diff of Follow cachePolicy
                val fromCacheMessage = if (currentAd.cachePolicy == CachePolicy.UseCacheAdDontLoad) " get ad from cache" else " load ad"
                BIDLog.d(logTag, "__[$index] ${currentAd.name()} Failed to$fromCacheMessage: ${error?.message}")
                addError(error, currentAd.networkId)

                // The shortened list carries the remaining networks into the next attempt.
                showNext(waterfall, delegate, weakShowDelegate, weakTargetActivity)
                return@showAd
            }
            val adStatusString = if (currentAd.cachePolicy == CachePolicy.UseCacheAdDontLoad) "cached" else "loaded"
            BIDLog.d(logTag, "__[$index] /${currentAd.name()}/ Have $adStatusString ad")

            val isMediated = currentAd.isBidding()
            // showAd assigned the tracker just before calling back, so it is non-null here.
            val mediationEvent = analytics!!.createEvent(currentAd.networkId)
            // cachedEntry() is assigned before show, so a show callback that runs synchronously
            // still records its error on the entry.
            class LogHolder {
                var logger: CacheLogEntry? = null
            }
            val holder = LogHolder()
            BIDLog.d(logTag, "Will show ad $index, ${currentAd.name()}")
            try {
                // TODO: check how to do delegates
                if (!isMediated) {
                    // No callback is given, so the outcome of this show is not awaited; the block
                    // at the end of this callback finishes the run as a success.
                    currentAd.show(weakTargetActivity, weakShowDelegate, delegate, info, null)
                }
                else {
                    holder.logger = logger.cachedEntry(currentAd.networkId)
                    currentAd.show(weakTargetActivity, weakShowDelegate, delegate, info) { ad, hasGotCached, error ->
                        if (ad is BIDRevenueAdapterProtocol) {
                            ad.trackingParams()?.let { mediationEvent.addParams(it) }
                        }
                        analytics?.finishShowEvent(mediationEvent, error)
                        holder.logger?.setError(error)

                        if (error != null) {
                            BIDLog.d(logTag, "FAILED to show $index, ${currentAd.name()}, ${error.localizedMessage}")
                            addError(error, currentAd.networkId)
                            // If hasGotCached is true, the waterfall moves on to the next network;
                            // otherwise the run stops and reports failure.
                            if (hasGotCached) {
                                showNext(waterfall, delegate, weakShowDelegate, weakTargetActivity)
                            }
                            else {
                                finish(false, null, waterfall)
                            }
                        }
                        else {
                            BIDLog.d(logTag, "Did show $index, ${currentAd.name()}")
                            finish(true, currentAd, waterfall)
                        }
                    }
                }
            } catch (e: Error) {
                // When showing throws, the error is logged and the waterfall moves on to the next
                // network, whichever branch was taken.
                logger.logError(currentAd.networkId, e)
                addError(e, currentAd.networkId)
                showNext(waterfall, delegate, weakShowDelegate, weakTargetActivity)
                return@showAd
            }

            // This is reached only when the non-bidding show did not throw.
            if (!isMediated) {
                analytics?.trackSkipped(currentAd.networkId, null)
                logger.logSkipped(currentAd.networkId)
                finish(true, currentAd, waterfall)
                return@showAd
            }
        }
    }

    /**
     * stoppedNetworks is the list of networks still untried when the run ended.
     */
    fun finish(succeeded: Boolean, showedNetwork: AdNetwork?, stoppedNetworks: ArrayList<AdNetwork>) {
        finished = true
        this.succeeded = succeeded
        analytics?.setSucceeded(succeeded)
        logger.setResult(succeeded)

        if (!succeeded) {
            BIDLog.d(logTag, "No mediatable ready to be displayed")
        }

        val cmpl = completion
        if (cmpl != null) {
            // Keeps the networks from the full array that are not in the untried list, which are
            // the ones actually tried. Example: with [A, B, C], where A fails and B shows, the
            // untried list is [C], so the id is built from [A, B].
            val remainingAds = ArrayList<AdNetwork>()
            for (ad in waterfall) {
                if (!stoppedNetworks.contains(ad)) {
                    remainingAds.add(ad)
                }
            }
            cmpl(succeeded, errors.toTypedArray(), showedNetwork,
                    MediationNetworks.networkNames.waterfallId(remainingAds.toTypedArray()))
        }
        // Clearing the completion makes any later finish call skip the callback.
        completion = null
    }

    companion object WaterfallChecks {
        /**
         * Returns true as soon as any network reports a ready ad, and false for an empty array.
         */
        fun hasReadyAd(waterfall: Array<AdNetwork>): Boolean {
            for (ad in waterfall) {
                if (ad.isAdReady()) {
                    return true
                }
            }
            return false
        }

        /**
         * A network counts as showable unless it is cache-only and not ready, because every other
         * network can still load. An empty array gives false.
         */
        fun canShowAny(waterfall: Array<AdNetwork>): Boolean {
            for (ad in waterfall) {
                if (ad.cachePolicy == CachePolicy.UseCacheAdDontLoad && !ad.isAdReady()) {
                    continue
                }
                return true
            }
            return false
        }
    }
}
