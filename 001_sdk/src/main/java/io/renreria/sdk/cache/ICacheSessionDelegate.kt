package io.renreria.sdk.cache

import io.renreria.sdk.AdInfo

interface ICacheSessionDelegate {
    /**
     * Called synchronously, possibly during construction; the other two arrive via dispatch_main.
     */
    fun didSkip(cacheSession: CacheSession, cacheable: Cacheable)
    fun didCacheAd(cacheSession: CacheSession, ad: AdInfo, cacheable: Cacheable)
    fun didFailToCacheAd(
        cacheSession: CacheSession,
        ad: AdInfo,
        cacheable: Cacheable,
        error: Error
    )
}
