/*
 * Loads a fixed, ordered list of ad sources in the background, limiting how many load at once and
 * how many successful loads the session allows. The session starts as soon as it is built.
 * cacheNextCacheable takes the head of the pending queue and then skips it, loads it, or stops the
 * queue. It recurses until the concurrency limit blocks it or the queue is empty. Each load
 * callback removes its source from the in-progress list, reports to the delegate through
 * dispatch_main, and calls cacheNextCacheable again. The session finishes once nothing is pending
 * or in progress, and completion receives the count of ads loaded in this session. A single
 * finished flag makes cancel, finishCaching and late callbacks no-ops.
 */
package io.renreria.sdk.cache

import android.app.Activity
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDLog
import io.renreria.sdk.logs.SessionLogs
import io.renreria.sdk.mediation.Showable
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.utils.dispatch_main
import java.util.UUID

class CacheSession(
    val delegate: ICacheSessionDelegate?,
    val activityForLoadAd: () -> Activity,
    val format: AdFormat,
    val ownerId: String?, // used for logs
    val cacheables: Array<Showable>,
    val maxConcurentCaching: Int,
    val maxCachedLimit: Int,
    val completion: (cachedCount: Int) -> Unit
) {
    companion object {
        /**
         * Returns true as soon as any entry reports a ready ad, and false for an empty array.
         */
        fun hasCached(cacheables: Array<Cacheable>): Boolean {
            cacheables.forEach {
                if (it.isAdReady()) {
                    BIDLog.d("Cache", "hasCached: true")
                    return true
                }
            }
            BIDLog.d("Cache", "hasCached: false")
            return false
        }
    }

    val sessionId = UUID.randomUUID().toString()
    private val waterfallId = Waterfall.uidForWaterfall(cacheables)
    /**
     * With ownerId "a1" the suffix is ":a1", and with null it is empty, so TAG has no dangling
     * colon.
     */
    private val ownerIdLogSuffix = if (ownerId == null) "" else ":$ownerId"
    private val cacheabelsInProgress = mutableListOf<Cacheable>()
    private val pendingCacheables = mutableListOf<Cacheable>()
    private val TAG = "${format.name}$ownerIdLogSuffix Cache[${sessionId.take(3)}:$waterfallId]"
    private val logs = SessionLogs(
        sessionId = sessionId,
        wfNetworksList = Waterfall.waterfallUids(cacheables),
        waterfallUid = waterfallId,
        zoneID = ""
    )
    val BID_CACHE_AD_LOAD_TIMEOUT = 15.0
    var cachedInSessionCount = 0
    var maxCacheLimitReached = false
    var finished = false

    /**
     * Runs after every property above is initialised, which startCaching needs. Pending keeps the
     * array order, so index 0 is tried first.
     */
    init {
        for (c in cacheables) {
            pendingCacheables.add(c)
        }
        BIDLog.d(
            TAG,
            "CREATED with Cacheables Count: ${cacheables.size}; maxCC: $maxConcurentCaching; maxC: $maxCachedLimit"
        )
        startCaching()
    }

    /**
     * Only the first entry is checked, so lower entries being ready does not count.
     */
    fun isTopCached(): Boolean {
        if (cacheables.isEmpty()) {
            BIDLog.d(TAG, "isTopCached: false")
            return false
        }
        val isCached = cacheables[0].isAdReady()
        BIDLog.d(TAG, "isTopCached: $isCached")
        return isCached
    }

    fun cachedCachabels(): ArrayList<Cacheable> {
        val cachables = ArrayList<Cacheable>()
        for (c in cacheables) {
            if (c.isAdReady()) {
                cachables.add(c)
            }
        }
        BIDLog.d(TAG, "cachedCachabels Count: ${cachables.size}")
        return cachables
    }

    /**
     * Counts every ready entry, including ads that were ready before this session. It can
     * therefore differ from cachedInSessionCount.
     */
    fun cachedCount(): Int {
        BIDLog.d(TAG, "cachedCount Count: ${cachedCachabels().size}")
        return cachedCachabels().size
    }

    fun startCaching() {
        BIDLog.d(
            TAG,
            "START Caching with Max Concurent: $maxConcurentCaching; Max Cached: $maxCachedLimit; Pending: $pendingCacheables"
        )
        cacheNextCacheable()
    }

    /**
     * doCancel sets finished, so loads still in flight drop their results at the check inside the
     * load callback. The cancel log is written only for a session that had not already ended.
     */
    fun cancel() {
        if (finished) return
        doCancel()
        logs.onCancel()
    }

    fun doCancel() {
        BIDLog.d(
            TAG,
            "STOP Caching with Pending: ${pendingCacheables.size}; InProgress: ${cacheabelsInProgress.size}"
        )
        finished = true
        cacheabelsInProgress.clear()
        pendingCacheables.clear()
    }

    fun cacheNextCacheable() {
        if (finished) {
            BIDLog.d(TAG, "IGNORE next cacheable. Caching is not active")
            return
        }
        // Returns before the recursion at the end, so filling all slots halts queue processing
        // until a load callback calls back in.
        if (cacheabelsInProgress.size >= maxConcurentCaching) {
            BIDLog.d(TAG, "IGNORE next cacheable. Max Concurent Caching Limit reached")
            return
        }
        // Example: with maxCachedLimit 2, two successful loads and one source still pending, the
        // flag is set and the queue is emptied. The session then finishes once in-flight loads
        // end. The flag is not set when the queue was already empty.
        if (cachedInSessionCount >= maxCachedLimit && pendingCacheables.size > 0) {
            maxCacheLimitReached = true
            BIDLog.d(TAG, "IGNORE next cacheable. Max Cached Limit reached")
            pendingCacheables.clear()
        } else {
            // Measured before removal, so it is true when the source being taken is the last one.
            val isLastCacheable = pendingCacheables.size == 1
            val cacheable = if (pendingCacheables.isNotEmpty()) pendingCacheables[0] else null
            if (cacheable != null) {
                pendingCacheables.remove(cacheable)
                var idx = cacheables.indexOf(cacheable)
                // A ready source ends the queue: all sources after it are dropped and never
                // loaded.
                if (cacheable.isAdReady()) {
                    BIDLog.d(
                        TAG,
                        "__[$idx] /${cacheable.uid()}.${cacheable.name()}/__ IGNORE. Previously cached ad found."
                    )
                    pendingCacheables.clear()
                } else if (cacheable.cachePolicy() == CachePolicy.LoadAdDontCache) {
                    logs.onSkipNetwork(
                        networkUid = cacheable.uid(),
                        reason = SkipReason.NotCacheable
                    )
                    BIDLog.d(
                        TAG,
                        "__[$idx] /${cacheable.uid()}.${cacheable.name()}/__ SKIPED. Ad not cacheable"
                    )
                    delegate?.didSkip(this, cacheable)
                } else {
                    BIDLog.d(TAG, "__[$idx] /${cacheable.uid()}.${cacheable.name()}/__ START")
                    // Added before loadAd so the concurrency check counts it while it loads.
                    cacheabelsInProgress.add(cacheable)
                    val log = logs.onNetworkStartLoadingAd(networkUid = cacheable.uid())
                    cacheable.loadAd(
                        BID_CACHE_AD_LOAD_TIMEOUT,
                        activityForLoadAd
                    ) { ad, adTag, error ->
                        if (finished) return@loadAd
                        log.finish(error)
                        val adInfo = AdInfo()
                        adInfo.format = format
                        adInfo.waterfallId = waterfallId
                        adInfo.loadSessionId = sessionId
                        adInfo.networkId = cacheable.uid()
                        if (ad != null) {
                            adInfo.ad = ad
                            adInfo.adTag = adTag
                        }
                        // This index is one-based, while the START and SKIPED logs use zero-based
                        // indexOf. For example, the first source logs [0] at START and [1] at END.
                        idx = cacheables.indexOf(cacheable) + 1
                        if (error != null) {
                            BIDLog.d(
                                TAG,
                                "__[$idx] /${cacheable.uid()}.${cacheable.name()}/__ Did FAILED to load ad with error: ${error.message}"
                            )
                        } else {
                            BIDLog.d(
                                TAG,
                                "__[$idx] /${cacheable.uid()}.${cacheable.name()}/__ Did load ad"
                            )
                            // Only successes count toward maxCachedLimit.
                            cachedInSessionCount++
                        }
                        cacheabelsInProgress.remove(cacheable)
                        idx = cacheables.indexOf(cacheable) + 1
                        BIDLog.d(
                            TAG,
                            "__[$idx] /${cacheable.uid()}.${cacheable.name()}/__ END"
                        )
                        if (!finished) {
                            dispatch_main {
                                if (error != null) {
                                    delegate?.didFailToCacheAd(this, adInfo, cacheable, error)
                                } else {
                                    delegate?.didCacheAd(this, adInfo, cacheable)
                                }
                                // Continues the queue after a slot frees up, or finishes the
                                // session if this was the last outstanding load.
                                cacheNextCacheable()
                            }
                        }
                    }
                }
            }
            if (isLastCacheable) BIDLog.d(TAG, "END Queue Reached. No more cacheables left to cache")
        }
        // Each recursive call either starts another load, skips a source, or stops at a limit. The
        // recursion depth is at most the number of pending sources.
        if (pendingCacheables.isNotEmpty()) {
            cacheNextCacheable()
        } else if (cacheabelsInProgress.isEmpty()) {
            finishCaching()
        }
    }

    /**
     * The finished check makes this run once. doCancel sets the flag, which also blocks pending
     * callbacks.
     */
    fun finishCaching() {
        if (finished) {
            BIDLog.d(TAG, "IGNORE finish caching. Caching is already finished")
            return
        }
        doCancel()
        BIDLog.d(TAG, "END Caching. Number of Cached: ${cachedCount()}")
        // Stopping at the limit counts as success even if no ad is ready now.
        if (maxCacheLimitReached) {
            logs.onSkipAll()
            logs.onFinishSessionWithSuccess(isSuccess = true)
        } else {
            logs.onFinishSessionWithSuccess(isSuccess = cachedCachabels().isNotEmpty())
        }
        // Reports successes in this session, not cachedCount.
        completion(cachedInSessionCount)
    }
}
