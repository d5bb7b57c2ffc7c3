/*
 * Enumerates nine ad actions, covering skips, caching, loading, showing, bidding and clicking.
 */
package io.renreria.sdk.analytics;

public enum AdAction {
    Cancel,
    SkipAll,
    SkipAdReady,
    SkipNotCacheable,
    GetFromCache,
    Load,
    Show,
    Bidding,
    Click
}
