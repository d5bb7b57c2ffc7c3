package io.renreria.sdk.mediation

import android.content.Context
import android.content.SharedPreferences
import io.renreria.sdk.BIDConfiguration
import org.json.JSONObject

/**
 * Caches the waterfall endpoint URL delivered in the `update` block of a
 * response, together with its reset interval.
 *
 * All persisted state lives in the app's [SharedPreferences] under
 * the `BIDEndpoints_apiURL*` keys.
 */
class EndpointStore {

    private var apiUrl: String? = null
    private var storedTimestamp: Long? = null
    private var resetInterval: Double? = null
    var updateInterval: Double = 0.0
    var overrideUrl: String? = null
    private var preferences: SharedPreferences? = null

    /**
     * Loads the cached endpoint from disk, stores the optional
     * `backupApiUrl` override, and returns this instance so callers
     * can chain.
     */
    fun restore(backupApiUrl: String? = null): EndpointStore {
        initPreferences()

        val storedInterval = preferences?.getFloat(
            "BIDEndpoints_apiURL_resetInterval",
            -1f
        )
        val storedTime = preferences?.getLong(
            "BIDEndpoints_apiURL_storedTimestamp",
            -1L
        )
        val storedUrl = preferences?.getString(
            "BIDEndpoints_apiURL",
            "null"
        )

        // The defaults -1f, -1L and "null" mark a key as absent; the cache is loaded only when all
        // three keys were found.
        val hasAllCorePrefs = storedInterval != -1f &&
            (storedTime == null || storedTime != -1L) &&
            storedUrl != "null"

        if (hasAllCorePrefs) {
            apiUrl = storedUrl
            storedTimestamp = storedTime
            resetInterval = storedInterval?.toDouble()
        }

        // This is set whether or not the cache loaded, and becomes null when no argument is
        // passed.
        overrideUrl = backupApiUrl
        return this
    }

    /**
     * Pulls the endpoint URL and its intervals out of the `update` block
     * of a response and persists the URL and reset interval.
     *
     * Returns `true` iff the update block was complete enough to
     * apply.
     */
    fun applyUpdate(json: JSONObject): Boolean {
        var freshUrl: String? = null
        var resetSeconds: Int? = null
        var updateSeconds: Int? = null

        try {
            val updateJson = json.getJSONObject("update")
            freshUrl = updateJson.optString("link", null)
            // A missing interval reads as -1 and counts as absent.
            resetSeconds = updateJson.optInt("reset.interval", -1).takeUnless { it == -1 }
            updateSeconds = updateJson.optInt("update.interval", -1).takeUnless { it == -1 }
        } catch (e: Exception) {
            // A missing `update` object or any JSON error returns false and leaves state
            // untouched.
            return false
        }

        if (freshUrl == null || resetSeconds == null || updateSeconds == null) return false

        apiUrl = freshUrl
        updateInterval = updateSeconds.toDouble()
        resetInterval = resetSeconds.toDouble()

        // Enforce a minimum update interval of 18000 seconds (300 minutes)
        if (updateInterval / 60 < 300.0) {
            updateInterval = 18000.0
        }

        initPreferences()
        preferences?.edit()?.apply {
            putString("BIDEndpoints_apiURL", apiUrl)
            putFloat(
                "BIDEndpoints_apiURL_resetInterval",
                resetInterval!!.toFloat()
            )
            // The timestamp is set only when none is held in memory, so a later update keeps the
            // original reset window. It is stored in seconds.
            if (storedTimestamp == null) {
                storedTimestamp = System.currentTimeMillis() / 1000
                putLong(
                    "BIDEndpoints_apiURL_storedTimestamp",
                    storedTimestamp!!
                )
            }
            apply()
        }

        return true
    }

    /**
     * Returns the URL to call for the upcoming waterfall request.
     *
     * Resolution order:
     *  - When the override is allowed and present, the override.
     *  - When the cache is fresh, the cached `apiUrl`; an expired cache is cleared.
     *  - Otherwise a freshly composed default.
     */
    fun resolveUrl(shouldUseOverride: Boolean): String? {
        val baseDomain = "https://api.mediation.example/waterfall/v2/"
        val newEndpoint = buildString {
            append(baseDomain)
            append(BIDConfiguration.pubid)
            append('/')
            append(BIDConfiguration.appContext?.packageName)
            append("-android")
        }

        val cachedValid = apiUrl != null && storedTimestamp != null && resetInterval != null
        var result = when {
            cachedValid -> {
                val nowSeconds = (System.currentTimeMillis() / 1000).toDouble()
                // Expiry example: stored at 1000 s with a 600 s interval, the cache resets from
                // 1600 s onward.
                val mustReset = nowSeconds >= (storedTimestamp!!.toDouble() + resetInterval!!)
                if (mustReset) {
                    clearCache()
                    newEndpoint
                } else {
                    apiUrl!!
                }
            }
            else -> newEndpoint
        }

        // The override is applied after the expiry check, so an expired cache is still cleared
        // when the override wins.
        if (shouldUseOverride && overrideUrl != null) {
            result = overrideUrl!!
        }

        return result
    }

    /** Wipes in-memory state and the persisted keys. */
    fun clearCache() {
        apiUrl = null
        storedTimestamp = null
        resetInterval = null

        initPreferences()
        preferences?.edit()?.apply {
            remove("BIDEndpoints_apiURL_resetInterval")
            remove("BIDEndpoints_apiURL_storedTimestamp")
            remove("BIDEndpoints_apiURL")
            apply()
        }
    }

    /** Opens the preferences file named after the app's package, once a context is available. */
    fun initPreferences() {
        if (preferences == null) {
            // Without a context this stays null, nothing is persisted, and the next call tries
            // again.
            preferences = BIDConfiguration.appContext?.getSharedPreferences(
                BIDConfiguration.appContext?.packageName.toString(),
                Context.MODE_PRIVATE
            )
        }
    }
}
