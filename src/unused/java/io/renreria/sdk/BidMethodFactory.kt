/*
 * Builds per-network bid callers by reflection: registerBidMethods looks up a static bid method on
 * an adapter's companion object for each ad type, wraps what it finds in BiddingMethodForBid and
 * appends it to the shared bidMethods list, which findByUid later searches. findByUid returns null
 * until registration has run. A lookup failure is logged and leaves that slot null instead of
 * throwing, and every wrapped call goes through invokeBidMethod so reflective failures reach the
 * completion callback.
 */
package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester
import io.renreria.sdk.mediation.IdBuilder
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object BidMethodFactory {

    const val TAG: String = "NetworkSdkFactory"

    // Bid methods found in the network adapters, one entry per network uid
    @JvmField
    var bidMethods : ArrayList<BiddingMethodForBid>? = null

    /**
     * Any exception from the reflective call, including one thrown inside the adapter's bid, is
     * logged and passed to completion as an error.
     */
    @JvmStatic
    fun invokeBidMethod(
        method: Method,
        target: Any,
        adUid: Int,
        context: Context,
        requester: RenreriaBidRequester,
        id: String,
        key: String?,
        extra: String,
        format: AdFormat,
        completion: (RenreriaBid?, Error?) -> Unit) {
        try {
            // Arguments follow the parameter order that findBidMethod checked, with completion
            // handed over as the Function2 parameter.
            method.invoke(target, context, requester, id, key, extra,format, completion)
        } catch (e: Exception) {
            BIDLog.e(
                TAG,
                "Error invoking method: " + e.message + ". Try update " + IdBuilder.getNetworkName(
                    adUid
                ) + " adapter to latest version"
            )
            e.printStackTrace()
            completion(null, Error("Error invoking method: " + e.message))
        }
    }

    /**
     * Linear scan returning the first entry whose uid matches; if a uid was registered twice the
     * later entries are never reached, and null means none matched or the list is unset.
     */
    fun findByUid(adUid: Int) : BiddingMethodForBid? {
        bidMethods?.let {
            for (method in it) {
                if (method.uid == adUid) return method
            }
        }
        return null
    }

    fun registerBidMethods(adUid: Int?) {
        // Only uid 4 has bid classes to look up; any other value, including null, registers
        // nothing.
        when (adUid) {
            4 -> {
                val newMethod = BiddingMethodForBid(
                    adUid,
                    findBidMethod("io.renreria.networks.liftoff.BIDLiftoffFullscreen", adUid),
                    findBidMethod("io.renreria.networks.liftoff.BIDLiftoffBanner", adUid)
                )
                // The list is created on first registration, and calling this again for 4 appends
                // a duplicate entry rather than replacing the old one.
                if (bidMethods == null) bidMethods = ArrayList()
                bidMethods?.add(newMethod)
            }
        }
    }

    fun findBidMethod(className: String, adUid: Int) : ((
        Context,
        RenreriaBidRequester,
        id: String,
        String?,
        sessionId: String,
        AdFormat,
        (RenreriaBid?, Error?) -> Unit
    ) -> Unit)? {
        return try {
            // Reflection class
            val reflectClass = Class.forName(className)

            // Companion object
            val companionField = reflectClass.declaredFields.find { it.name == "Companion" }
            // A Kotlin companion object is held in a static field, so get(null) reads it without
            // an instance once isAccessible lifts access checks.
            val companionInstance = companionField?.apply { isAccessible = true }?.get(null)

            if (companionInstance == null) {
                BIDLog.d(TAG, "Companion object not found in class $className")
                null
            } else {

                // Matching is by exact parameter classes among public methods; a nullable String?
                // key still appears as String at runtime, and any Kotlin two-argument lambda
                // implements Function2.
                val method = companionInstance::class.java.methods.find {
                    it.name == "bid" && it.parameterTypes.size == 7 &&
                            it.parameterTypes[0] == Context::class.java &&
                            it.parameterTypes[1] == RenreriaBidRequester::class.java &&
                            it.parameterTypes[2] == String::class.java &&
                            it.parameterTypes[3] == String::class.java &&
                            it.parameterTypes[4] == String::class.java &&
                            it.parameterTypes[5] == AdFormat::class.java &&
                            Function2::class.java.isAssignableFrom(it.parameterTypes[6])
                }
                // On a match, the method and companion instance are captured once in the returned
                // lambda, so later bids skip the lookup.
                if (method == null) {
                    BIDLog.d(TAG,"Static method Bid not found in class $className.Try update ${IdBuilder.getNetworkName(adUid)} adapter to latest version")
                    null
                } else {
                    {
                            context: Context,
                            requester: RenreriaBidRequester,
                            id: String,
                            key: String?,
                            extra: String,
                            adFormat: AdFormat,
                            completion : (RenreriaBid?, Error?) -> Unit ->
                        invokeBidMethod(method, companionInstance, adUid, context, requester, id, key, extra, adFormat, completion)
                    }
                }
            }
        } catch (e: ClassNotFoundException) {
            // An adapter class absent from the build leaves that ad type's slot null without an
            // error.
            BIDLog.d(TAG,"Adapter class for bid $className not found")
            null
        } catch (e: InvocationTargetException) {
            BIDLog.d(TAG,"InvocationTargetException in class $className: ${e.targetException.message}. Try update ${IdBuilder.getNetworkName(adUid)} adapter to latest version")
            e.targetException.printStackTrace()
            null
        } catch (e: Exception) {
            BIDLog.d(TAG,"${e.message} Try update ${IdBuilder.getNetworkName(adUid)} adapter to latest version}")
            e.printStackTrace()
            null
        }
    }
}
