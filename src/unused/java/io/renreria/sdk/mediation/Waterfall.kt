/*
 * Builds, for one ad format, a list of SmartFullAdapter entries from the networks in nt, highest
 * eCPM first, and rebuilds it whenever nt calls update. The constructor registers with nt and runs
 * update at once, so waterfall is filled before construction finishes. After each rebuild the
 * dot-joined slugs become the waterfall uid, and weakly held listeners are told only when that
 * string changes. Each adapter defers SDK setup to its initializeNetwork closure, which reads
 * activityForLoadAd when it runs.
 */
package io.renreria.sdk.mediation

import android.app.Activity
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.NetworksUpdateDelegate
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.adapters.SmartFullAdapter
import java.lang.ref.WeakReference

class Waterfall(
    val format: AdFormat,
    nt: Networks,
    val ownerId: String?,
    val activityForLoadAd: () -> Activity?
) : NetworksUpdateDelegate {

    /**
     * Held weakly so that registering here does not keep a listener alive; cleared entries are
     * pruned after each notification round.
     */
    private val listeners = mutableListOf<WeakReference<WaterfallUpdateDelegate>>()
    val TAG = "${format.name} Waterfall"

    fun uid(): String = _uid
    private var _uid = ""
    fun TAG(): String {
        // An ownerId of "a1" gives the suffix ":a1"; null or empty adds nothing.
        val objectLogSuffix = if (ownerId != null && ownerId.isNotEmpty()) ":$ownerId" else ""
        return "${format.name}$objectLogSuffix WF$_uid]"
    }

    var waterfall = arrayListOf<Showable>()

    init {
        nt.addUpdateListener(this)
        update(nt)
    }

    /**
     * An ascending sort followed by reversed puts the highest eCPM first; networks with equal eCPM
     * come out in reverse of their order in nt.networks.
     */
    fun ecpmSortedNetworks(nt: Networks): Array<NetworkAdapter> {
        return nt.networks.sortedBy { it.ecpmForFormat(format, 0) }.reversed().toTypedArray()
    }

    override fun update(nt: Networks) {
        waterfall.clear()

        // Fill ordered by eCPM uid list into 'waterfall' list.
        // Create SmartFullAdapter for network and append to list.
        for (network in ecpmSortedNetworks(nt)) {
            // An Error while building one adapter is logged and that network left out, so the
            // others still join the waterfall.
            try {

                waterfall.add(
                    createSmartFullAdapter(
                        network,
                        network.adTag(format.ISRewarded, 0),
                        network.name,
                        network.uid!!,
                        network.slug,
                        "${network.sharedSDK()}",
                        nt.enableLogging,
                        nt.enableTesting
                    )
                )
            } catch (error: java.lang.Error) {
                BIDLog.d(TAG, "Failed to add SmartFullAdapter(${network.slug}) to waterfall. $error")
            }
        }

        // Call back listeners if new WF uid is not equal to previous uid.
        val newUid = uidForWaterfall(waterfall.toTypedArray())
        // An equal uid means the same slugs in the same order, so listeners hear nothing;
        // rebuilding "a.b" as "a.b" is silent.
        if (_uid != newUid) {
            BIDLog.d(TAG(), "wf CHANGED. new uid: [$newUid]")
            _uid = newUid
            listeners.forEach {
                it.get()?.update(this)
            }
            listeners.removeIf {
                it.get() == null
            }
        } else {
            BIDLog.d(TAG(), "wf NOT chaged")
        }
    }

    /**
     * The initializeNetwork closure starts the SDK only when an activity is available, but waits
     * on initialization with the completion either way.
     */
    fun createSmartFullAdapter(
        network: NetworkAdapter,
        adTag: String?,
        name: String?,
        uid: Int,
        slug: String?,
        networkSdk: Any?,
        enableLogging: Boolean,
        testMode: Boolean
    ): SmartFullAdapter {
        return SmartFullAdapter.create(
            uid = uid,
            isRewarded = format.ISRewarded,
            name = name,
            tag = adTag,
            networkSdk = networkSdk,
            initializeNetwork = { completion ->
                activityForLoadAd()?.let {
                    network.initializeSDK(it, enableLogging, testMode)
                }
                network.waitInitialization(completion)
            },
            slug = slug,
            activityForLoadAd = activityForLoadAd
        )
    }

    companion object {
        /**
         * Slugs "x", "y" and "z" give "x.y.z"; an empty array gives an empty uid.
         */
        fun uidForWaterfall(showables: Array<Showable>): String {
            var uid = ""
            // Fill waterfall uid with network slugs separated with dot (".")
            showables.forEach { showable ->
                if (uid.isEmpty()) {
                    uid = uid.plus(showable.slug())
                } else {
                    uid = uid.plus(".${showable.slug()}")
                }
            }
            return uid
        }

        /**
         * Ids not listed fall back to their decimal text, so 42 becomes "42".
         */
        fun network3LetterID(networkId: Int): String {
            return when (networkId) {
                NetworkSdkFactory.APPLOVIN_ADAPTER_UID -> "Apl"
                NetworkSdkFactory.APPLOVIN_MAX_ADAPTER_UID -> "Max"
                NetworkSdkFactory.UNITY_ADAPTER_UID -> "Unt"
                NetworkSdkFactory.LIFTOFF_ADAPTER_UID -> "Lif"
                else -> "$networkId"
            }
        }

        /**
         * Keeps the input order and drops entries whose uid is 0.
         */
        fun waterfallUids(showables: Array<Showable>): IntArray {
            val uids = arrayListOf<Int>()
            for (showable in showables) {
                if (showable.uid() != 0) {
                    uids.add(showable.uid())
                }
            }
            return uids.toIntArray()
        }
    }

    /**
     * There is no duplicate check, so adding the same listener twice makes update reach it twice.
     */
    fun addUpdateListener(listener: WaterfallUpdateDelegate) {
        listeners.add(WeakReference(listener))
    }

}
