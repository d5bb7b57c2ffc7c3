/*
 * Width and height of a slot; as a data class, equal sizes count once in BannerSpec's set.
 */
package io.renreria.sdk.bid.prebid

data class AdSize(val width: Int, val height: Int)
