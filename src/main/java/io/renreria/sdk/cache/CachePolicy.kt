/*
 * Lists three choices for whether an ad comes from the cache, from a fresh load, or from the cache
 * with a load as fallback.
 */
package io.renreria.sdk.cache

enum class CachePolicy {
    UseCacheAdDontLoad,
    UseCacheAdElseLoad,
    LoadAdDontCache
}
