/*
 * Holds one ad unit's identity, bidder data and formats, set through setters, and turns them into
 * an OpenRTB impression. Text values left null are omitted by putOpt rather than written as null.
 */
package io.renreria.sdk.bid.prebid.configuration

import io.renreria.sdk.bid.prebid.BannerSpec
import io.renreria.sdk.bid.prebid.VideoParameters
import io.renreria.sdk.bid.prebid.api.data.AdType
import org.json.JSONObject
import java.util.EnumSet

/**
 * One ad unit to bid on.
 */
class PrebidConfig {
    private var id: String? = null
    private var tag: String? = null
    private var appId: String? = null
    private var token: String? = null
    private var accountId: String? = null
    private var bidderCode: String? = null
    private var sdkName: String? = null
    private var sdkVersion: String? = null
    private var enabled = false
    private var rewarded = false
    /**
     * Starts empty, so by default toImp writes neither a banner nor a video object.
     */
    private var adTypes: EnumSet<AdType> = EnumSet.noneOf(AdType::class.java)

    var banner: BannerSpec? = null
    var video: VideoParameters? = null

    fun setId(id: String?) { this.id = id }
    fun setTag(tag: String?) { this.tag = tag }
    fun setAppId(appId: String?) { this.appId = appId }
    fun setToken(token: String?) { this.token = token }
    fun setAccountId(accountId: String?) { this.accountId = accountId }
    fun setBidderCode(bidderCode: String?) { this.bidderCode = bidderCode }
    fun setSdkName(sdkName: String?) { this.sdkName = sdkName }
    fun setSdkVersion(sdkVersion: String?) { this.sdkVersion = sdkVersion }
    fun setEnabled(enabled: Boolean) { this.enabled = enabled }
    fun setRewarded(rewarded: Boolean) { this.rewarded = rewarded }
    /**
     * The set is kept, not copied, so later changes to it show in toImp.
     */
    fun setAdTypes(adTypes: EnumSet<AdType>) { this.adTypes = adTypes }

    /**
     * The OpenRTB impression: tagid is the ad tag, with a banner or a video object as the ad types
     * say; the bidder's own values go into ext.
     */
    fun toImp(): JSONObject {
        val imp = JSONObject()
            .putOpt("id", id)
            .putOpt("tagid", tag)
            .putOpt("displaymanager", sdkName)
            .putOpt("displaymanagerver", sdkVersion)
        // A type in the set with no matching spec writes nothing: {BANNER, VAST} with only banner
        // set gives just a banner object.
        if (adTypes.contains(AdType.BANNER)) banner?.let { imp.put("banner", it.toJson()) }
        // A video impression is also marked interstitial with instl 1.
        if (adTypes.contains(AdType.VAST)) video?.let { imp.put("video", it.toJson()).put("instl", 1) }
        // rewarded is always written, as 1 or 0, while the other ext keys appear only when
        // non-null.
        return imp.put(
            "ext", JSONObject()
                .putOpt("bidder", bidderCode)
                .putOpt("token", token)
                .putOpt("appid", appId)
                .putOpt("accountid", accountId)
                .put("rewarded", if (rewarded) 1 else 0)
        )
    }
}
