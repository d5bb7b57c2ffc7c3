package io.renreria.sdk.analytics

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.renreria.sdk.BIDConfiguration
import kotlin.random.Random
import org.json.JSONObject

/**
 * Holds the routing flags. Equality is by identity, so a set of targets can hold only the two
 * shared instances below.
 */
class EventTarget {

    var mainEnabled = false

    var verboseEnabled = false

    fun enableMain(): EventTarget {
        mainEnabled = true
        return this
    }

    fun enableVerbose(): EventTarget {
        verboseEnabled = true
        return this
    }

    companion object {
        /**
         * Created on first access and then shared, so every lookup and every parsed set refers to
         * the same two objects.
         */
        private val mainLazy = lazy { EventTarget().enableMain() }
        private val verboseLazy = lazy { EventTarget().enableVerbose() }

        val main: EventTarget
            get() = mainLazy.value

        val verbose: EventTarget
            get() = verboseLazy.value

        /**
         * A null input or a missing "events" object gives null. Any exception, including one from
         * the advertising ID lookup, discards the whole set instead of returning part of it.
         */
        fun fromJson(targets: JSONObject?): Set<EventTarget>? {
            if (targets == null) {
                return null
            }
            return try {
                val configTargets = LinkedHashSet<EventTarget>()
                val main = targets.getJSONObject("events").optJSONObject("main")
                val rateMain = main?.optDouble("rate")?.takeUnless { it.isNaN() }
                // isSampled runs before the null check. An absent channel still triggers the ID
                // lookup but is never added.
                if (isSampled(parseDeviceIds(main), rateMain, BIDConfiguration.appContext) && main != null) {
                    configTargets.add(this.main)
                }
                val verbose = targets.getJSONObject("events").optJSONObject("verbose")
                val rateVerbose = verbose?.optDouble("rate")?.takeUnless { it.isNaN() }
                if (isSampled(parseDeviceIds(verbose), rateVerbose, BIDConfiguration.appContext) && verbose != null) {
                    configTargets.add(this.verbose)
                }
                configTargets
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns null when the event or its "deviceids" array is absent. Entries keep their array
         * order.
         */
        fun parseDeviceIds(event: JSONObject?): List<String>? {
            return try {
                val deviceIds = event?.optJSONArray("deviceids")
                deviceIds?.let {
                    val devIds = ArrayList<String>()
                    for (i in 0 until it.length()) {
                        devIds.add(it.optString(i))
                    }
                    devIds
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Must list the same names as channelFor. Otherwise an event would go to one target but
         * carry the other channel's label.
         */
        fun targetFor(eventName: String): EventTarget {
            return when (eventName) {
                "sdk.start", "load", "show", "click" -> main
                else -> verbose
            }
        }

        fun channelFor(eventName: String): String {
            return when (eventName) {
                "sdk.start", "load", "show", "click" -> "main"
                else -> "verbose"
            }
        }

        /**
         * Checks if events should be sampled based on device IDs and rate
         *
         * @param deviceIds List of device IDs to check against, can be null
         * @param rate Sampling rate between 0 and 100, can be null
         * @param context Android context for accessing advertising ID
         * @return true if events should be sent, false otherwise
         */
        fun isSampled(deviceIds: List<String>?, rate: Double?, context: Context?): Boolean {
            // Get advertising ID
            val deviceId = context?.let { ctx ->
                AdvertisingIdClient.getAdvertisingIdInfo(ctx).id
            }

            // Check if device ID is in allowed list
            if (deviceId != null && deviceIds?.contains(deviceId) == true) {
                // A listed device is always included, whatever the rate.
                return true
            }

            // If rate is null, default to sending events
            if (rate == null) {
                return true
            }

            // Generate random number between 0 and 1 and compare with rate
            val random = Random.nextDouble()
            // Rate is a percentage: 25 becomes 0.25, so about a quarter of draws pass. The draw
            // lies in [0, 1), so a rate of 100 always passes.
            return random <= rate / 100.0
        }
    }
}
