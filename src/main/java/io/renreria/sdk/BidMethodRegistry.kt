/*
 * Lets the SDK call the bid methods of optional network adapters without linking against them.
 * registerNetwork turns a network id into a NetworkEntry by passing one adapter class name per
 * format to resolveBidFunction. That function finds the class's Kotlin companion and a bid method
 * with seven parameters, then wraps it in a BidFunction lambda. Entries go into the shared
 * networks list, which is created on the first registration, and findNetwork reads them back, so
 * registration must come before any lookup. Lookup and invoke failures are logged and end as null
 * or a plain return, not as a thrown exception.
 */
package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester
import io.renreria.sdk.mediation.AdMediator
import java.lang.reflect.InvocationTargetException
import kotlin.jvm.functions.Function2

/**
 * A network adapter's bid entry point: context, requester, ad tag, two bid parameters, format and
 * the completion that receives the bid or an error.
 */
internal typealias BidFunction = (
    Context?,
    RenreriaBidRequester?,
    String?,
    String?,
    String?,
    AdFormat?,
    ((RenreriaBid?, Error?) -> Unit)
) -> Unit

/**
 * One network's bid entry points; a slot is null when its adapter class or bid method is missing.
 */
internal data class NetworkEntry(
    val id: Int,
    val bidFullscreen: BidFunction?,
    val bidRewarded: BidFunction?,
    val bidBanner: BidFunction?
)

/**
 * Registry of bid entry points for optional network adapters, found by reflection so the SDK runs
 * when an adapter library is absent.
 */
internal object BidMethodRegistry {

    /**
     * The log tag for every message this registry writes.
     */
    const val TAG: String = "NetworkSdkFactory"

    /**
     * Stays null until the first successful registration, so lookups before then find nothing.
     */
    @JvmField
    var networks: ArrayList<NetworkEntry>? = null

    /**
     * A null or unlisted id adds nothing. Registering an id twice appends a second entry, and
     * lookups return the first.
     */
    fun registerNetwork(networkId: Int?) {
        if (networkId == null) return

        // The else branch returns from registerNetwork itself, so an id outside 4, 13, 15, 16, 18
        // and 19, such as 1, never reaches the add below.
        val networkEntry =
            when (networkId) {
                // Example: registering 4 when these adapter classes are absent gives null in both
                // fullscreen slots and in the banner slot. The entry is still added, so
                // findNetwork(4) returns an entry whose slots are all null.
                4 -> {
                    // Liftoff uses one fullscreen adapter for both interstitial and rewarded
                    val bidFullscreen = resolveBidFunction("io.renreria.networks.liftoff.BIDLiftoffFullscreen", networkId)
                    NetworkEntry(
                        id = networkId,
                        bidFullscreen = bidFullscreen,
                        bidRewarded = bidFullscreen,
                        bidBanner = resolveBidFunction("io.renreria.networks.liftoff.BIDLiftoffBanner", networkId)
                    )
                }

                // One class per format, so each slot resolves on its own and can be null
                // independently of the other two.
                19 -> NetworkEntry(
                    id = networkId,
                    bidFullscreen = resolveBidFunction("io.renreria.networks.pangle.BIDPangleInterstitial", networkId),
                    bidRewarded = resolveBidFunction("io.renreria.networks.pangle.BIDPangleRewarded", networkId),
                    bidBanner = resolveBidFunction("io.renreria.networks.pangle.BIDPangleBanner", networkId)
                )

                // The same class is resolved twice, giving two separate wrappers around one
                // adapter.
                16 -> NetworkEntry(
                    id = networkId,
                    bidFullscreen = resolveBidFunction("io.renreria.networks.inmobi.BIDInMobiFullscreen", networkId),
                    bidRewarded = resolveBidFunction("io.renreria.networks.inmobi.BIDInMobiFullscreen", networkId),
                    bidBanner = resolveBidFunction("io.renreria.networks.inmobi.BIDInMobiBanner", networkId),
                )

                // Ids 15, 13 and 18 follow the same one-class-per-format layout and the
                // io.renreria.networks.<name>.BID<Name><kind> naming scheme.
                15 -> NetworkEntry(
                    id = networkId,
                    bidFullscreen = resolveBidFunction("io.renreria.networks.mintegral.BIDMintegralInterstitial", networkId),
                    bidRewarded = resolveBidFunction("io.renreria.networks.mintegral.BIDMintegralRewarded", networkId),
                    bidBanner = resolveBidFunction("io.renreria.networks.mintegral.BIDMintegralBanner", networkId),
                )

                13 -> NetworkEntry(
                    id = networkId,
                    bidFullscreen = resolveBidFunction("io.renreria.networks.bigoads.BIDBigoAdsInterstitial", networkId),
                    bidRewarded = resolveBidFunction("io.renreria.networks.bigoads.BIDBigoAdsRewarded", networkId),
                    bidBanner = resolveBidFunction("io.renreria.networks.bigoads.BIDBigoAdsBanner", networkId),
                )

                18 -> NetworkEntry(
                    id = networkId,
                    bidFullscreen = resolveBidFunction("io.renreria.networks.smaato.BIDSmaatoInterstitial", networkId),
                    bidRewarded = resolveBidFunction("io.renreria.networks.smaato.BIDSmaatoRewarded", networkId),
                    bidBanner = resolveBidFunction("io.renreria.networks.smaato.BIDSmaatoBanner", networkId),
                )


                else -> return
            }

        (networks ?: ArrayList<NetworkEntry>().also { networks = it }).add(networkEntry)
    }

    /**
     * Returns the first entry whose id matches, or null when nothing has been registered yet.
     */
    fun findNetwork(networkId: Int): NetworkEntry? {
        // While networks is still null the let block is skipped and the function returns null.
        return networks?.let {
            for (network in it) {
                if (network.id == networkId) {
                    // This returns from findNetwork itself, so the earliest registration of an id
                    // wins.
                    return network
                }
            }
            return null
        }
    }

    /**
     * Returns null when the class, its Companion field or a matching bid method is missing, so an
     * entry can hold null slots.
     */
    fun resolveBidFunction(
        className: String,
        networkId: Int
    ): BidFunction? {
        // Every step up to building the wrapper runs inside this try, so a missing class or field
        // ends in one of the catch blocks below with null.
        try {
            // Class.forName also runs the class's static initialiser.
            val clazz = Class.forName(className)
            // A Kotlin companion object compiles to a static field named Companion. get(null)
            // reads that static field, and isAccessible allows the read when the field is not
            // public.
            val companionObject =
                clazz.declaredFields.find { it.name == "Companion" }?.let {
                    it.isAccessible = true
                    it.get(null)
                }

            if (companionObject == null) {
                BIDLog.d(TAG, "Companion object not found in class $className")
                return null
            }

            // Matched by exact parameter types, so an adapter whose bid signature differs resolves
            // to null rather than a failing call. The last parameter is the two-argument
            // completion lambda, which compiles to Function2.
            val bidMethod = companionObject.javaClass.methods.find {
                // The search runs over the companion's runtime class, so bid has to be a member of
                // the companion object to be found.
                it.name == "bid" &&
                        it.parameterTypes.size == 7 &&
                        it.parameterTypes[0] == Context::class.java &&
                        it.parameterTypes[1] == RenreriaBidRequester::class.java &&
                        it.parameterTypes[2] == String::class.java &&
                        it.parameterTypes[3] == String::class.java &&
                        it.parameterTypes[4] == String::class.java &&
                        it.parameterTypes[5] == AdFormat::class.java &&
                        Function2::class.java.isAssignableFrom(it.parameterTypes[6])
            }

            if (bidMethod != null) {
                // Failures during the call, including exceptions thrown inside the adapter, are
                // only logged, and this wrapper's own code never calls completion.
                return { context, requester, sdkKey, appId, adTag, adFormat, completion ->
                    try {
                        // Calls bid on the companion instance with the seven arguments in their
                        // declared order and passes the caller's completion through unwrapped.
                        bidMethod.invoke(
                            companionObject,
                            context,
                            requester,
                            sdkKey,
                            appId,
                            adTag,
                            adFormat,
                            completion
                        )
                    } catch (e: Exception) {
                        // Reflection wraps anything the adapter throws in
                        // InvocationTargetException, which this Exception catch also takes. The
                        // log names the network through AdMediator.IdBuilder.nameOf.
                        BIDLog.e(
                            TAG,
                            "Error invoking method: ${e.message}. Try update ${
                                AdMediator.IdBuilder.nameOf(
                                    networkId
                                )
                            } adapter to latest version"
                        )
                        e.printStackTrace()
                    }
                }
            } else {
                // Reached when the companion exists but has no bid method with exactly these
                // parameter types.
                BIDLog.d(TAG, "Static method Bid not found in class $className.Try update ${AdMediator.IdBuilder.nameOf(
                    networkId
                )} adapter to latest version")
                return null
            }
        } catch (e: ClassNotFoundException) {
            // The adapter class is not on the classpath. registerNetwork still adds its entry,
            // with this slot null.
            BIDLog.d(TAG, "Adapter class for bid $className not found")
            return null
        } catch (e: InvocationTargetException) {
            // Logs the wrapped exception's message and stack trace, not those of the reflection
            // wrapper.
            BIDLog.d(TAG, "InvocationTargetException in class $className: ${e.targetException.message}. Try update ${AdMediator.IdBuilder.nameOf(networkId)} adapter to latest version")
            e.targetException.printStackTrace()
            return null
        } catch (e: Exception) {
            // Catches the remaining cases, for example IllegalAccessException from reading the
            // Companion field. This slot then becomes null as well.
            BIDLog.d(TAG, "${e.message} Try update ${AdMediator.IdBuilder.nameOf(networkId)} adapter to latest version}")
            e.printStackTrace()
            return null
        }
    }
}
