/*
 * Receives session events for one waterfall, keyed by network uid: cache hits and misses, load and
 * show starts, show outcomes, skips, cancel and session end.
 */
package io.renreria.sdk.logs

import io.renreria.sdk.cache.SkipReason

class SessionLogs(val sessionId: String, val waterfallUids: Array<Int>?, val waterfallId: String, val slug: String) {
    fun onNetworkGetFromCacheSucceded(uid: Int) {

    }

    fun onNetworkGetFromCacheFailed(uid: Int, error: Error) {

    }

    /**
     * Every call returns a new SessionLogItem, so no item is shared between loads.
     */
    fun onNetworkStartLoadingAd(uid: Int) : SessionLogItem {
        return  SessionLogItem()
    }

    fun onNetworkStartShowingAd(uid: Int) : SessionLogItem {
        return  SessionLogItem()
    }

    fun onNetworkShowFailed(uid: Int, error: Error) {

    }

    fun onNetworkShowSucceded(uid: Int) {

    }

    fun onFinishSessionWithSuccess(success: Boolean) {

    }

    fun onCancel() {

    }

    fun onSkipAll() {

    }

    fun onSkipNetwork(uid: Int, skipReason: SkipReason) {

    }

}
