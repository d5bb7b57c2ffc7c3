/*
 * Holds one ad network's settings: its numeric id, name, slug, sdkKey and appKey, and a list of
 * AdTagParameters for each of five formats (interstitial, rewarded and three banner sizes). The
 * lists are filled three ways. setup followed by addTag appends one tag at a time. loadNetwork
 * rebuilds every field from a payload whose "network" object holds "name", "slug" and "creds".
 * merge fills only the gaps from a payload of the same shape. Inside "creds", "a" carries uid and
 * key, and each format key ("i", "r", "b.320x50", "b.300x250", "b.728x90") holds either one object
 * or an array of objects with tag, ecpm.value, iab and rate; the JSONObject extensions at the end
 * turn throwing lookups into null and accept numbers sent as strings or strings sent as numbers.
 */
package io.renreria.sdk.adapters

import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.mediation.AdMediator
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance describes one network; networkId links it to AdMediator.IdBuilder in setup and
 * appears in each merge log line.
 */
class NetworkSettings {
    /**
     * Tag passed to BIDLog.d for every message this class logs.
     */
    val logTag = "NetworkSettings"

    /**
     * Set by setup and by loadNetwork; merge only reads it, for its log messages.
     */
    var networkId: Int? = null
    var networkName: String? = null
    var slug: String? = null
    /**
     * Comes from setup's argument, from creds.a.uid in loadNetwork, or from merge when it is still
     * null or empty. merge compares a non-empty value against the payload's uid before changing
     * anything.
     */
    var sdkKey: String? = null
    var appKey: String? = null

    /**
     * Each format list stays null until addTag, merge or loadNetwork creates it. When loadNetwork
     * reaches a format it replaces the list with a new one, dropping earlier entries, while addTag
     * and merge's array path append.
     */
    var interstitials: ArrayList<AdTagParameters>? = null
    var rewarded: ArrayList<AdTagParameters>? = null
    var banner320x50: ArrayList<AdTagParameters>? = null
    var banner300x250: ArrayList<AdTagParameters>? = null
    var banner728x90: ArrayList<AdTagParameters>? = null

    /**
     * loadNetwork and merge do not change this flag, so an object filled only by them still
     * refuses addTag until setup runs.
     */
    var initialized = false

    /**
     * In this class only setup sets initialized, which addTag requires. Slug and name are looked
     * up from networkId through AdMediator.IdBuilder.
     */
    fun setup(networkId: Int, sdkKey: String, appKey: String? = null) {
        // The flag is set before the IdBuilder lookups, so if a lookup throws, the object is
        // already marked initialized with the new id and keys stored.
        this.initialized = true
        this.networkId = networkId
        this.sdkKey = sdkKey
        this.appKey = appKey
        slug = AdMediator.IdBuilder.slugFor(networkId)
        networkName = AdMediator.IdBuilder.nameOf(networkId)
    }

    /**
     * Appends one entry to the list whose name matches adFormat.currentFormat(), creating that
     * list on first use. Each branch compares against a different string, so a given format string
     * matches only one branch, and a string outside the five adds nothing and logs nothing.
     * Example: after setup, addTag("x", fmt, 1.5, true) with currentFormat() giving "rewarded"
     * turns a null rewarded into a one-element list holding tag "x", ecpm 1.5 and in-app bidding
     * true.
     */
    fun addTag(adTag: String?, adFormat: AdFormat, ecpm: Double, isInAppBidding: Boolean, rate: Double? = null) {
        try {
            // A refused call (setup not yet run, or a null tag) throws kotlin.Error only to jump
            // to the catch below, which logs the message and leaves every list unchanged.
            if (!initialized || adTag == null) {
                throw Error("Error set addTag")
            } else {
                if (adFormat.currentFormat() == "interstitial") {
                    if (interstitials == null) interstitials = ArrayList()
                    interstitials?.add(AdTagParameters(adTag, ecpm, isInAppBidding, rate))
                }
                if (adFormat.currentFormat() == "rewarded") {
                    if (rewarded == null) rewarded = ArrayList()
                    rewarded?.add(AdTagParameters(adTag, ecpm, isInAppBidding, rate))
                }
                if (adFormat.currentFormat() == "banner_320x50") {
                    if (banner320x50 == null) banner320x50 = ArrayList()
                    banner320x50?.add(AdTagParameters(adTag, ecpm, isInAppBidding, rate))
                }
                if (adFormat.currentFormat() == "banner_300x250") {
                    if (banner300x250 == null) banner300x250 = ArrayList()
                    banner300x250?.add(AdTagParameters(adTag, ecpm, isInAppBidding, rate))
                }
                if (adFormat.currentFormat() == "banner_728x90") {
                    if (banner728x90 == null) banner728x90 = ArrayList()
                    banner728x90?.add(AdTagParameters(adTag, ecpm, isInAppBidding, rate))
                }
            }
        } catch (e: Error) {
            // Only Error is caught here; an Exception thrown inside the try reaches the caller.
            BIDLog.d(logTag, e.message.toString())
        }
    }

    /**
     * Fills in data from a payload shaped like the one loadNetwork reads. It acts only for this
     * network's sdkKey (or takes the payload's when none is set), and only where a format's list is
     * missing or empty or its first entry has no tag.
     * Each step logs and swallows its own failure, so one bad format does not stop the rest.
     */
    fun merge(network: JSONObject) {
        // Kept outside the blocks so every later step reads the same creds object.
        var creds: JSONObject? = null
        runCatching {
            // getJSONObject throws when "network" or "creds" is missing or not an object. The
            // onFailure below then returns from merge, so no later step runs.
            creds = JSONObject(network.toString()).getJSONObject("network")
            creds = creds?.getJSONObject("creds")
        }.onFailure {
            BIDLog.d(logTag, "Merge for $networkId is failure")
            return
        }

        runCatching {
            // Because runCatching is inline, this return and the one below leave merge itself, not
            // just this block. With no uid under "a", or a uid that differs from a set sdkKey, none
            // of the format lists are touched.
            val uid = creds?.getJSONObject("a")?.optStringOrNumber("uid") ?: return
            if (!sdkKey.isNullOrEmpty() && sdkKey != uid) return
            val key = creds?.getJSONObject("a")?.optStringOrNumber("key")
            // Only an empty sdkKey is replaced, and appKey is then replaced with it, even by null
            // when "a" has no key. Example: with sdkKey null and a = {uid: 42, key: "k"}, sdkKey
            // becomes "42" and appKey "k".
            if (sdkKey.isNullOrEmpty()) {
                sdkKey = uid
                appKey = key
            }
        }.onSuccess {
            // Logged only when the block runs to its end, because the early returns above leave
            // merge before this point.
            BIDLog.d(logTag, "SDK for $networkId is merged")
        }.onFailure {
            // Reached when "a" is missing or not an object, since getJSONObject throws rather than
            // giving null. This failure is only logged, so unlike the returns above, the format
            // steps below still run.
            BIDLog.d(logTag, "SDK for $networkId merge failure")
        }

        runCatching {
            // A list whose first entry already has a tag is left as it is
            if (interstitials != null && interstitials?.getOrNull(0)?.adTag != null) return@runCatching
            // A single object is stored as JSON text without "["; several tags come as an array
            val isArrayString = creds?.opt("i")?.toString()?.contains("[")
            // isArrayString is null when "i" is absent, which sends it to the array branch. There
            // optJSONArray gives null, so the list is left as it was, possibly still null.
            if (isArrayString == false) {
                // If "i" holds something other than an object, each optJSONObject here gives null,
                // so the entry built below has a null tag, ecpm and rate and a bidding flag of
                // false.
                val ecpm = creds?.optJSONObject("i")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds?.optJSONObject("i")?.optStringOrNumber("tag")
                // Only a value that getInt reads as 1 counts as in-app bidding. getInt accepts
                // numeric strings, so "1" and 1 both give true, while a missing iab or 2 gives
                // false.
                val iab = creds?.optJSONObject("i")?.let { it.getIntOrNull("iab") }
                val rate = creds?.optJSONObject("i")?.optDoubleOrParsed("rate")
                // A null or empty list gets a new one-element list. Otherwise only the first
                // entry's tag is set, and that entry keeps its own ecpm, rate and bidding flag.
                if (interstitials.isNullOrEmpty()) {
                    interstitials = arrayListOf(
                        AdTagParameters(
                            adTag,
                            ecpm,
                            iab == 1,
                            rate = rate
                        )
                    )
                } else {
                    if (interstitials?.get(0)?.adTag == null)
                        interstitials?.get(0)?.adTag = adTag
                }
            } else {
                // Example: with interstitials null and "i" = [{tag:"a"},{tag:"b"}], the list
                // becomes entries a and b. If the list already held one untagged entry, the same
                // array makes it three entries.
                val jsonArray = creds?.optJSONArray("i")
                if (jsonArray != null) {
                    if (interstitials == null) interstitials = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")

                        // Array entries are appended to the list, which is created when missing.
                        // Past the guard above, an existing list is empty or has a first entry
                        // whose tag is null.
                        interstitials?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

        }.onSuccess {
            BIDLog.d(logTag, "Interstitial for $networkId is merged")
        }.onFailure {
            BIDLog.d(logTag, "Interstitial for $networkId merge failure")
        }

        // Same gap-filling as the interstitial step, applied to rewarded with the creds key "r". A
        // failure here is only logged and does not stop the banner steps.
        runCatching {
            if (rewarded != null && rewarded?.getOrNull(0)?.adTag != null) return@runCatching
            val isArrayString = creds?.opt("r")?.toString()?.contains("[")
            if (isArrayString == false) {
                val ecpm = creds?.optJSONObject("r")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds?.optJSONObject("r")?.optStringOrNumber("tag")
                val iab = creds?.optJSONObject("r")?.let { it.getIntOrNull("iab") }
                val rate = creds?.optJSONObject("r")?.optDoubleOrParsed("rate")
                // As with interstitials, an existing first entry keeps its ecpm, rate and flag;
                // only its tag is filled.
                if (rewarded.isNullOrEmpty()) {
                    rewarded = arrayListOf(
                        AdTagParameters(
                            adTag,
                            ecpm,
                            iab == 1,
                            rate = rate
                        )
                    )
                } else {
                    if (rewarded?.get(0)?.adTag == null)
                        rewarded?.get(0)?.adTag = adTag
                }
            } else {
                // Reached both for an array and for a missing "r" key; in the second case
                // optJSONArray gives null and nothing is added.
                val jsonArray = creds?.optJSONArray("r")
                if (jsonArray != null) {
                    if (rewarded == null) rewarded = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        rewarded?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

        }.onSuccess {
            BIDLog.d(logTag, "Reward for $networkId is merged")
        }.onFailure {
            BIDLog.d(logTag, "Reward for $networkId merge failure")
        }

        // Same steps for the 320x50 banner list, read from "b.320x50". opt treats the dot as part
        // of a single key name, not as a path into nested objects.
        runCatching {
            if (banner320x50 != null && banner320x50?.getOrNull(0)?.adTag != null) return@runCatching
            val isArrayString = creds?.opt("b.320x50")?.toString()?.contains("[")
            if (isArrayString == false) {
                val ecpm = creds?.optJSONObject("b.320x50")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds?.optJSONObject("b.320x50")?.optStringOrNumber("tag")
                val iab = creds?.optJSONObject("b.320x50")?.let { it.getIntOrNull("iab") }
                val rate = creds?.optJSONObject("b.320x50")?.optDoubleOrParsed("rate")
                // Example: banner320x50 null and "b.320x50" = {tag:"t", ecpm:{value:"0.4"}} gives
                // one entry with tag "t", ecpm 0.4, rate null and bidding false.
                if (banner320x50.isNullOrEmpty()) {
                    banner320x50 = arrayListOf(
                        AdTagParameters(
                            adTag,
                            ecpm,
                            iab == 1,
                            rate = rate
                        )
                    )
                } else {
                    if (banner320x50?.get(0)?.adTag == null)
                        banner320x50?.get(0)?.adTag = adTag
                }
            } else {
                val jsonArray = creds?.optJSONArray("b.320x50")
                if (jsonArray != null) {
                    if (banner320x50 == null) banner320x50 = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        banner320x50?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

        }.onSuccess {
            BIDLog.d(logTag, "Banner320x50 for $networkId is merged")
        }.onFailure {
            BIDLog.d(logTag, "Banner320x50 for $networkId merge failure")
        }

        // Same steps for the 300x250 banner list, read from the single key "b.300x250".
        runCatching {
            if (banner300x250 != null && banner300x250?.getOrNull(0)?.adTag != null) return@runCatching
            val isArrayString = creds?.opt("b.300x250")?.toString()?.contains("[")
            if (isArrayString == false) {
                val ecpm = creds?.optJSONObject("b.300x250")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds?.optJSONObject("b.300x250")?.optStringOrNumber("tag")
                val iab = creds?.optJSONObject("b.300x250")?.let { it.getIntOrNull("iab") }
                val rate = creds?.optJSONObject("b.300x250")?.optDoubleOrParsed("rate")
                if (banner300x250.isNullOrEmpty()) {
                    // The one-entry list is built only when the list is null or empty; a non-empty
                    // list past the guard only has its first tag filled.
                    banner300x250 = arrayListOf(AdTagParameters(adTag, ecpm, iab == 1, rate = rate))
                } else {
                    if (banner300x250?.get(0)?.adTag == null)
                        banner300x250?.get(0)?.adTag = adTag
                }
            } else {
                val jsonArray = creds?.optJSONArray("b.300x250")
                if (jsonArray != null) {
                    if (banner300x250 == null) banner300x250 = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        banner300x250?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

        }.onSuccess {
            BIDLog.d(logTag, "Banner300x250 for $networkId is merged")
        }.onFailure {
            BIDLog.d(logTag, "Banner300x250 for $networkId merge failure")
        }

        // Last format step, for the 728x90 banner list under "b.728x90". After it finishes or
        // fails, merge returns.
        runCatching {
            if (banner728x90 != null && banner728x90?.getOrNull(0)?.adTag != null) return@runCatching
            val isArrayString = creds?.opt("b.728x90")?.toString()?.contains("[")
            if (isArrayString == false) {
                val ecpm = creds?.optJSONObject("b.728x90")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds?.optJSONObject("b.728x90")?.optStringOrNumber("tag")
                val iab = creds?.optJSONObject("b.728x90")?.let { it.getIntOrNull("iab") }
                val rate = creds?.optJSONObject("b.728x90")?.optDoubleOrParsed("rate")
                if (banner728x90.isNullOrEmpty()) {
                    banner728x90 = arrayListOf(AdTagParameters(adTag, ecpm, iab == 1, rate = rate))
                } else {
                    if (banner728x90?.get(0)?.adTag == null)
                        banner728x90?.get(0)?.adTag = adTag
                }
            } else {
                // Each array element becomes an appended entry, in array order.
                val jsonArray = creds?.optJSONArray("b.728x90")
                if (jsonArray != null) {
                    if (banner728x90 == null) banner728x90 = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        banner728x90?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

        }.onSuccess {
            // Like the other steps, success here means the block finished without throwing, even
            // when nothing was added.
            BIDLog.d(logTag, "Banner728x90 for $networkId is merged")
        }.onFailure {
            BIDLog.d(logTag, "Banner728x90 for $networkId merge failure")
        }
    }

    /**
     * Rebuilds this object from a payload: name, slug and keys from "network" and "creds.a", then
     * the lists for i, r, b.320x50, b.300x250 and b.728x90 in that order, each replaced by a new
     * list. Unlike merge, it ignores what the object already holds and does not compare sdkKey.
     * The callback reports both outcomes: this object with a null error on success, or null with
     * an Error carrying the exception message.
     */
    fun loadNetwork(
        network: JSONObject,
        networkId: Int,
        onSuccess: (network: NetworkSettings?, error: Error?) -> Unit
    ) {
        try {
            // networkId is set before any parsing, so it changes even when the load fails.
            this.networkId = networkId
            val networkJSONObject = JSONObject(network.toString()).getJSONObject("network")
            // name and slug may end up null without failing the load, since optStringOrNumber
            // gives null for missing keys.
            networkName = networkJSONObject.optStringOrNumber("name")
            slug = networkJSONObject.optStringOrNumber("slug")
            // A missing "creds" object here, or a missing "a" below, throws and ends the load.
            // Fields assigned before the throw keep their new values. Example: a payload with name
            // and slug but no "a" updates networkName and slug but leaves all five lists as they
            // were.
            val creds = networkJSONObject.getJSONObject("creds")
            sdkKey = creds.getJSONObject("a")?.optStringOrNumber("uid")
            appKey = creds.getJSONObject("a")?.optStringOrNumber("key")
            // The list is reset before parsing, so a missing "i" key leaves it empty rather than
            // null; the same holds for each format below.
            interstitials = ArrayList()
            val isInterstitialArrayString = creds.opt("i")?.toString()?.contains("[")
            // Example: "i" = {"tag":"t","ecpm":{"value":"0.75"},"iab":1} adds one entry with tag
            // "t", ecpm 0.75, bidding true and rate null.
            if (isInterstitialArrayString == false) {
                // let runs even when "ecpm" is absent, and the safe call inside it gives a null
                // ecpm instead of an error.
                val ecpm = creds.optJSONObject("i")?.optJSONObject("ecpm").let { it?.optDoubleOrParsed("value") }
                val adTag = creds.optJSONObject("i")?.optStringOrNumber("tag")
                val iab = creds.optJSONObject("i")?.let { it.getIntOrNull("iab") }
                val rate = creds.optJSONObject("i")?.optDoubleOrParsed("rate")
                interstitials?.add(
                    AdTagParameters(
                        adTag,
                        ecpm,
                        iab == 1,
                        rate = rate
                    )
                )
            } else {
                val jsonArray = creds.optJSONArray("i")
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        // optJSONObject gives null for an element that is not an object. The next
                        // call on it then throws, and the catch below reports the whole load as
                        // failed, with the lists already rebuilt left in place.
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        interstitials?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }
            // Rewarded follows the same steps under "r". If the interstitial step threw, this list
            // and every later one keep their previous contents.
            rewarded = ArrayList()
            val isRewardArrayString = creds.opt("r")?.toString()?.contains("[")
            if (isRewardArrayString == false) {
                val ecpm = creds.optJSONObject("r")?.optJSONObject("ecpm").let { it?.optDoubleOrParsed("value") }
                val adTag = creds.optJSONObject("r")?.optStringOrNumber("tag")
                val iab = creds.optJSONObject("r")?.let { it.getIntOrNull("iab") }
                val rate = creds.optJSONObject("r")?.optDoubleOrParsed("rate")
                rewarded?.add(
                    AdTagParameters(
                        adTag,
                        ecpm,
                        iab == 1,
                        rate = rate
                    )
                )
            } else {
                val jsonArray = creds.optJSONArray("r")
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        rewarded?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

            // Same parse for the 320x50 banner under the single key "b.320x50".
            banner320x50 = ArrayList()
            val isBanner320x50ArrayString = creds.opt("b.320x50")?.toString()?.contains("[")
            if (isBanner320x50ArrayString == false) {
                val ecpm = creds.optJSONObject("b.320x50")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds.optJSONObject("b.320x50")?.optStringOrNumber("tag")
                val iab = creds.optJSONObject("b.320x50")?.let { it.getIntOrNull("iab") }
                val rate = creds.optJSONObject("b.320x50")?.optDoubleOrParsed("rate")
                banner320x50?.add(
                    AdTagParameters(
                        adTag,
                        ecpm,
                        iab == 1,
                        rate = rate
                    )
                )
            } else {
                val jsonArray = creds.optJSONArray("b.320x50")
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        banner320x50?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

            // Same parse for the 300x250 banner under "b.300x250".
            banner300x250 = ArrayList()
            val isBanner300x250ArrayString = creds.opt("b.300x250")?.toString()?.contains("[")
            if (isBanner300x250ArrayString == false) {
                val ecpm = creds.optJSONObject("b.300x250")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds.optJSONObject("b.300x250")?.optStringOrNumber("tag")
                val iab = creds.optJSONObject("b.300x250")?.let { it.getIntOrNull("iab") }
                val rate = creds.optJSONObject("b.300x250")?.optDoubleOrParsed("rate")
                banner300x250?.add(
                    AdTagParameters(
                        adTag,
                        ecpm,
                        iab == 1,
                        rate = rate
                    )
                )
            } else {
                val jsonArray = creds.optJSONArray("b.300x250")
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        banner300x250?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

            // Same parse for the 728x90 banner under "b.728x90"; this is the last step before the
            // callback.
            banner728x90 = ArrayList()
            val isBanner728x90ArrayString = creds.opt("b.728x90")?.toString()?.contains("[")
            if (isBanner728x90ArrayString == false) {
                val ecpm = creds.optJSONObject("b.728x90")?.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                val adTag = creds.optJSONObject("b.728x90")?.optStringOrNumber("tag")
                val iab = creds.optJSONObject("b.728x90")?.let { it.getIntOrNull("iab") }
                val rate = creds.optJSONObject("b.728x90")?.optDoubleOrParsed("rate")
                banner728x90?.add(
                    AdTagParameters(
                        adTag,
                        ecpm,
                        iab == 1,
                        rate = rate
                    )
                )
            } else {
                val jsonArray = creds.optJSONArray("b.728x90")
                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val ecpm =
                            jsonObject.optJSONObject("ecpm")?.optDoubleOrParsed("value")
                        val tag = jsonObject.optStringOrNumber("tag")
                        val iabType = jsonObject.getIntOrNull("iab")
                        val rate = jsonObject.optDoubleOrParsed("rate")
                        banner728x90?.add(
                            AdTagParameters(
                                tag,
                                ecpm,
                                iabType == 1,
                                rate = rate
                            )
                        )
                    }
                }
            }

            // Reached only after all five formats parsed; the callback gets this same instance.
            onSuccess(this, null)

        } catch (e: Exception) {
            // Only Exception is caught; the Error here is just the value handed to the callback.
            // If the callback throws an Exception during the success call above, it is called
            // again here with a failure.
            onSuccess(null, Error("Error create networks - ${e.message}"))
        }

    }

    /**
     * Reads a value as text whatever its JSON type: first as a string, then as an integer, then as
     * a double, each attempt turning its JSONException into null. Used for tag, uid, key, name and
     * slug, which payloads may send as numbers.
     */
    fun JSONObject.optStringOrNumber(key: String): String? {
        if (this.isNull(key)) return null // a missing key or null value gives null

        // Try the value as a string
        getStringOrNull(key)?.let { return it }

        // If not a string, try it as an integer
        getIntOrNull(key)?.let { return it.toString() }

        // Try it as a Double
        getDoubleOrNull(key)?.let { return it.toString() }

        // Otherwise return null
        return null
    }

    fun JSONObject.optDoubleOrParsed(key: String): Double? {
        if (this.isNull(key)) return null // a missing key or null value gives null

        // Try the value as a Double
        getDoubleOrNull(key)?.let { return it }

        // Otherwise try it as a String and parse it as a Double
        getStringOrNull(key)?.let {
            try {
                return it.toDouble()
            } catch (e: NumberFormatException) {
                return null // a parse failure gives null
            }
        }

        // Neither a string nor a number: return null
        return null
    }

    /**
     * getString, getInt and getDouble throw JSONException for a missing key or a value they cannot
     * convert. These wrappers turn that into null so the callers can chain with ?. and ?: instead
     * of writing try blocks.
     */
    fun JSONObject.getStringOrNull(key: String): String? {
        return try {
            getString(key)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * getInt truncates a fractional number, so an iab of 1.9 reads as 1 and counts as in-app
     * bidding.
     */
    fun JSONObject.getIntOrNull(key: String): Int? {
        return try {
            getInt(key)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * getDouble also accepts numeric strings, so optDoubleOrParsed usually succeeds here on its
     * first attempt for values such as "0.75".
     */
    fun JSONObject.getDoubleOrNull(key: String): Double? {
        return try {
            getDouble(key)
        } catch (e: JSONException) {
            null
        }
    }
}
