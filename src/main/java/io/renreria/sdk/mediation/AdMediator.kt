/*
 * Builds and keeps up to date an ordered list of ad adapters, the waterfall, for one ad format,
 * from the networks that a MediationManager supplies. Construction registers the mediator with the
 * manager and runs a first rebuild. Each rebuild recreates the adapters for matching placements,
 * puts the highest price first and derives a uid from the slugs in that order. Weakly held
 * listeners hear only about uid changes. The companion object maps network ids to slugs and names
 * and back, and ranks networks for showing.
 */
package io.renreria.sdk.mediation

import android.os.Build
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.adapters.BannerSmartAdapter
import io.renreria.sdk.adapters.SmartAdapter
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.utils.Lambda
import java.lang.ref.WeakReference

/**
 * One mediator serves one format, and the optional label only appears in describe().
 */
internal class AdMediator(
    val format: AdFormat,
    manager: MediationManager,
    val label: String?
) : NetworkListener {
    /**
     * Used as the log tag when adapter creation fails.
     */
    val waterfallName = "${format.name} Waterfall"
    /**
     * Weak references mean the mediator does not keep listeners alive. Cleared references are
     * pruned only when a rebuild changes the uid, not when they are added.
     */
    private val listeners = ArrayList<WeakReference<WaterfallListener>>()

    /**
     * Starts as "", the same value waterfallId gives for an empty array, so a first rebuild that
     * yields no adapters is logged as unchanged.
     */
    var uid: String = ""
        private set
    /**
     * Rebuild fills this same list in place, so anyone holding the reference sees it cleared and
     * refilled.
     */
    var adapters: ArrayList<AdNetwork> = ArrayList()

    init {
        // Registration comes before the first rebuild, so later changes from the manager reach
        // this mediator through the NetworkListener rebuild. No listener can exist yet, so the
        // first rebuild notifies nobody.
        manager.addListener(this)
        rebuild(manager)
    }

    fun describe(): String {
        // With label "main" and uid "apl.adm", the result is the format name followed by ":main
        // WFapl.adm]". A null or empty label drops the ":main" part.
        val tag = if (label.isNullOrEmpty()) "" else ":$label"
        return "${format.name}$tag WF$uid]"
    }

    override fun rebuild(manager: MediationManager) {
        // Clearing first keeps adapters from a previous configuration out of the new waterfall.
        adapters.clear()

        manager.adapters
            .forEach { network ->
                try {

                    // Any typeAds value other than these two adds no adapters for that network.
                    when (format.typeAds) {
                        "full_screen_ads" -> {
                            network.fullscreenAds
                                ?.filter {
                                    // Requiring isInAppBidding and networkId to be non-null here
                                    // keeps the !! calls below from throwing.
                                    it.format?.currentFormat() == format.currentFormat()
                                            && it.isInAppBidding != null && network.networkId != null

                                }?.forEach { placement ->
                                    createFullScreenAdapter(
                                        network,
                                        placement.adUnit,
                                        network.slug,
                                        network.networkId!!,
                                        network.name,
                                        placement.price,
                                        network.accountId,
                                        network.appKey,
                                        placement.isInAppBidding!!
                                    )?.let { adapters.add(it) }
                                }
                        }

                        "banner_ads" -> {
                            // Uses the same filter as the full-screen branch, so the networkId!!
                            // and isInAppBidding!! below cannot throw.
                            network.bannerAds
                                ?.filter { it.format?.currentFormat() == format.currentFormat() && it.isInAppBidding != null && network.networkId != null }
                                ?.forEach { placement ->
                                    createBannerAdapter(
                                        network = network,
                                        placement = placement.adUnit,
                                        slug = network.slug,
                                        networkId = network.networkId!!,
                                        networkName = network.name,
                                        price = placement.price,
                                        accountId = network.accountId,
                                        appKey = network.appKey,
                                        isInAppBidding = placement.isInAppBidding!!
                                    )?.let { adapters.add(it) }
                                }

                        }
                    }
                } catch (e: Exception) {
                    // Only this network is skipped, and the loop goes on with the next one.
                    // Adapters this network added before the exception stay in the list.
                    BIDLog.d(waterfallName, "Failed to add SmartAdapter(${network.name}) to waterfall. ${e.message}")
                }

            }

        // The sort is ascending and the reverse then puts the highest price first. Prices 1.0,
        // 3.0, 2.0 become 1.0, 2.0, 3.0 and then 3.0, 2.0, 1.0. Because the sort is stable and is
        // then reversed, adapters with equal prices end up in the opposite of their insertion
        // order.
        if (adapters.size > 1) {
            adapters.sortWith(ShowableComparator())
        }
        adapters.reverse()

        // The uid depends on order as well as membership, so a price change that only reorders
        // adapters still counts as a change.
        val currentUid = IdBuilder.waterfallId(adapters.toTypedArray())
        if (uid != currentUid) {
            BIDLog.d(describe(), "wf CHANGED. new uid: [$currentUid]")
            uid = currentUid
            // Listeners are notified before the prune, and cleared references are skipped by the
            // safe call.
            listeners.forEach { it.get()?.onWaterfallChanged(this) }
            // removeIf is only available from API 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                listeners.removeIf { it.get() == null }
            } else {
                val iterator = listeners.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().get() == null) {
                        iterator.remove()
                    }
                }
            }
        } else {
            // No listener is called when the slug sequence is the same.
            BIDLog.d(describe(), "wf NOT chaged")
        }
    }

    /**
     * prepare runs before load on each call, and the Lambda that load returns is handed back to
     * the adapter. The banner variant below does the same steps.
     */
    private fun initNetworkForFullscreen(
        network: NetworkAdapter,
        completion: (Boolean, Error?) -> Unit): Lambda {
        network.prepare()
        return network.load(completion)
    }

    private fun initNetworkForBanner(
        network: NetworkAdapter,
        completion: (Boolean, Error?) -> Unit): Lambda {
        network.prepare()
        return network.load(completion)
    }

    fun createFullScreenAdapter(
        network: NetworkAdapter,
        placement: String?,
        slug: String?,
        networkId: Int,
        networkName: String?,
        price: Double?,
        accountId: String?,
        appKey: String?,
        isInAppBidding: Boolean
        ): SmartAdapter? {
        // A creation failure is logged and turned into null, which rebuild skips through ?.let.
        return try {
            // The mediator's own format.isRewarded is passed along with the placement's
            // isInAppBidding flag.
            SmartAdapter.create(
                networkId,
                format.isRewarded,
                networkName,
                placement,
                { completion -> initNetworkForFullscreen(network, completion) },
                slug,
                price,
                accountId,
                appKey,
                isInAppBidding,
                null
            )
        } catch (e: Exception) {
            BIDLog.d(waterfallName, e.message.toString())
            null
        }
    }

    fun createBannerAdapter(
        network: NetworkAdapter,
        placement: String?,
        slug: String?,
        networkId: Int,
        networkName: String?,
        price: Double?,
        accountId: String?,
        appKey: String?,
        isInAppBidding: Boolean): BannerSmartAdapter? {
        return try {
            // Unlike the full-screen path, this passes the whole format and has no trailing null
            // argument.
            BannerSmartAdapter.create(
                networkId,
                format,
                networkName,
                placement,
                { completion -> initNetworkForBanner(network, completion) },
                slug,
                price,
                accountId,
                appKey,
                isInAppBidding
            )
        } catch (e: Exception) {
            BIDLog.d(waterfallName, e.message.toString())
            null
        }
    }

    /**
     * Nothing checks for duplicates, so a listener added twice is notified twice per change.
     */
    fun addListener(listener: WaterfallListener) {
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: WaterfallListener) {
        // removeIf is only available from API 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The match uses equals, and every entry equal to the listener is removed, duplicates
            // included.
            listeners.removeIf { it.get() == listener }
        } else {
            val iterator = listeners.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().get() == listener) {
                    iterator.remove()
                }
            }
        }
    }

    companion object IdBuilder {
        /**
         * Slugs are joined with dots in waterfall order, so ["apl", "adm", "unt"] gives
         * "apl.adm.unt", with no leading or trailing dot. An empty array gives "", which is also
         * the mediator's starting uid.
         */
        fun waterfallId(showables: Array<out AdNetwork>): String {
            var buffer = ""
            showables.forEach { network ->
                if (buffer.isEmpty()) {
                    buffer += network.slug()
                } else {
                    buffer += ".${network.slug()}"
                }
            }
            return buffer
        }

        /**
         * Ids with no entry come back as their decimal text, so 5 gives "5" and 17 gives "17".
         */
        fun slugFor(id: Int): String {
            return when (id) {
                1 -> "apl"
                2 -> "max"
                3 -> "unt"
                4 -> "lif"
                6 -> "chb"
                7 -> "adm"
                8 -> "sta"
                9 -> "dgt"
                10 -> "fcb"
                11 -> "myt"
                12 -> "yan"
                13 -> "big"
                14 -> "irn"
                15 -> "min"
                16 -> "inm"
                18 -> "sma"
                19 -> "pan"
                else -> "$id"
            }
        }

        /**
         * Ids with no entry give "adNetwork " plus the id, such as "adNetwork 17".
         */
        fun nameOf(id: Int): String {
            return when (id) {
                1 -> "applovin"
                2 -> "max"
                3 -> "unity"
                4 -> "liftoff"
                6 -> "chartboost"
                7 -> "admob"
                8 -> "startio"
                9 -> "digitalTurbine"
                10 -> "facebook"
                11 -> "myTarget"
                12 -> "yandex"
                13 -> "bigoAds"
                14 -> "ironSource"
                15 -> "mintegral"
                16 -> "inMobi"
                18 -> "smaato"
                19 -> "pangle"
                else -> "adNetwork $id"
            }
        }

        /**
         * Entries whose network id is 0 are dropped, and the rest keep their order.
         */
        fun networkIds(showables: Array<out AdNetwork>): Array<Int> {
            // Array order is kept, so the ids follow the waterfall order of the input.
            val networks = mutableListOf<Int>()
            showables.forEach { network ->
                if (network.networkId() != 0) {
                    networks.add(network.networkId())
                }
            }
            return networks.toTypedArray()
        }

        /**
         * Any code not listed maps to 7, so "apl.xyz" gives [1, 7]. A numeric slug from slugFor's
         * fallback, such as "5", is not listed either. "adk" maps to 5, which slugFor never
         * produces.
         */
        fun networkIdsFor(uid: String): List<Int> {
            // Splitting "" yields one empty element, so the starting empty uid maps to [7] rather
            // than to an empty list.
            return uid.split('.').map {
                when (it) {
                    "apl" -> 1
                    "max" -> 2
                    "unt" -> 3
                    "lif" -> 4
                    "adk" -> 5
                    "chb" -> 6
                    "adm" -> 7
                    "sta" -> 8
                    "dgt" -> 9
                    "fcb" -> 10
                    "myt" -> 11
                    "yan" -> 12
                    "big" -> 13
                    "irn" -> 14
                    "min" -> 15
                    "inm" -> 16
                    "sma" -> 18
                    "pan" -> 19
                    // unknown slugs fall back to admob
                    else -> 7
                }
            }
        }

        fun sortForShow(networks: List<AdNetwork>): List<AdNetwork> {
            // The second BiddingModel argument is always null here, so only the network and the
            // price matter for ranking.
            val biddingModelList = mutableListOf<BiddingModel>()

            for (network in networks) {
                // Bidders rank by their live bid, or 0.0 when there is none. All others rank by
                // their configured price.
                if (network.isBidding() == true) {
                    // A null isBidding() fails the == true test, so such networks rank by price().
                    val renreriaBid = network.bid()
                    val price = renreriaBid?.price
                    biddingModelList.add(
                        BiddingModel(
                            network,
                            null,
                            if (renreriaBid != null && price != null) price else 0.0
                        )
                    )
                } else {
                    biddingModelList.add(
                        BiddingModel(
                            network,
                            null,
                            network.price()
                        )
                    )
                }
            }

            // The stable sort plus reversed() puts the highest first and reverses ties. A 2.0, B
            // 1.0, C 2.0 sorts to B, A, C and returns C, A, B.
            return biddingModelList.sortedWith(BidPriceComparator()).reversed().map { it.adNetwork }
        }

        private class BidPriceComparator : Comparator<BiddingModel> {
            override fun compare(a: BiddingModel, b: BiddingModel): Int {
                // Compares only the price that sortForShow computed, either the bid or the
                // configured price.
                return compareValues(a.price, b.price)
            }
        }
    }
    private class ShowableComparator : Comparator<AdNetwork> {
        override fun compare(a: AdNetwork, b: AdNetwork): Int {
            // Compares price() directly. rebuild uses this before reversing the list.
            return compareValues(a.price(), b.price())
        }
    }
}
