/*
 * Receives each network's outcome in a cache session: skipped, loaded with the ad's info, or
 * failed with an error.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.AdInfo
import io.renreria.sdk.mediation.AdNetwork

interface CacheListener {
    /**
     * Called synchronously, possibly during construction; the other two arrive via dispatch_main.
     */
    fun onCacheSkipped(cacheSession: AdCacheSession, cacheable: AdNetwork)
    fun onCacheLoaded(cacheSession: AdCacheSession, ad: AdInfo, cacheable: AdNetwork)
    fun onCacheFailed(
        cacheSession: AdCacheSession,
        ad: AdInfo,
        cacheable: AdNetwork,
        error: Error
    )
}
