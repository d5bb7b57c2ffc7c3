/*
 * Builds a per-format waterfall of ad adapters from the networks a NetworkManager holds, and keeps
 * it current as that manager reports changes. The constructor registers with the manager and runs
 * onEvent once. onEvent rebuilds showables, orders them from highest to lowest price, and derives
 * uid by joining the adapters' slugs. Weakly held WaterfallListeners are told only when that
 * joined uid differs from the previous one. The companion object holds helpers that turn ids into
 * short codes or names, turn a uid back into ids, and reorder a waterfall by bid or fixed price.
 */
package io.renreria.sdk.mediation

import android.os.Build
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.adapters.BannerSmartAdapter
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.adapters.SmartAdapter
import io.renreria.sdk.bid.BiddingModel
import java.lang.ref.WeakReference

/**
 * Implements MediationListener so the NetworkManager passed in can call onEvent whenever its
 * networks change; the manager itself is not kept as a field.
 */
class MediationNetworks(
    val format: AdFormat,
    nt: NetworkManager,
    val placement: String?
) : MediationListener {

    // used for logs
    val title:String
    /**
     * Held weakly so registering here does not keep a listener alive; cleared references are
     * pruned after each notification.
     */
    private val listeners = arrayListOf<WeakReference<WaterfallListener>>()
    /** Unique id for whole waterfall, consider networks and it's order */
    var uid:String = ""; private set
    /** List of all [AdNetwork] contain all active networks.
     * Sorted by price from biggest to smallest */
    var showables: ArrayList<AdNetwork> = arrayListOf()

    /**
     * Properties initialize in textual order, so listeners, uid and showables already exist when
     * onEvent runs here; title is assigned first because onEvent logs with it.
     */
    init {
        title = "${format.name} Waterfall"
        nt.addListener(this)
        onEvent(nt)
    }

    /**
     * Example: format name BANNER with placement "home" and uid "a.b" gives "BANNER:home WFa.b]";
     * a null or empty placement drops the ":home" part.
     */
    fun describe() : String {
        val pl = if (!placement.isNullOrEmpty()) ":${placement}" else ""
        return "${format.name}${pl} WF${uid}]"
    }

    override fun onEvent(nt: NetworkManager) {
        // showables is cleared and refilled in place, so any caller holding this list sees the
        // rebuilt contents.
        showables.clear()

        nt.networks.forEach { network ->
            try {
                // Only these two typeAds values select an ad list; any other value adds nothing,
                // leaving showables empty.
                if(format.typeAds == "full_screen_ads") {
                    network.fullScreenAds?.forEach { ad ->
                        if (ad.format?.currentFormat() == format.currentFormat())
                            // Ads with a different format or a null biddingSupported, and networks
                            // with a null networkId, are skipped without logging.
                            if(ad.biddingSupported != null && network.networkId != null) {
                                val showable = createFullScreenAdapter(
                                    network,
                                    ad.unitId,
                                    network.placementId,
                                    network.networkId!!,
                                    network.adapterName,
                                    ad.price,
                                    network.adTag,
                                    network.slug,
                                    ad.biddingSupported!!,
                                    ad.revenue
                                )
                                if(showable != null) {
                                    showables.add(showable)
                                }
                            }
                    }
                } else if(format.typeAds == "banner_ads") {
                    network.bannerAds?.forEach { ad ->
                        if (ad.format?.currentFormat() == format.currentFormat())
                            if(ad.biddingSupported != null && network.networkId != null) {
                                val showable = createBannerAdapter(
                                    network,
                                    ad.unitId,
                                    network.placementId,
                                    network.networkId!!,
                                    network.adapterName,
                                    ad.price,
                                    network.adTag,
                                    network.slug,
                                    ad.biddingSupported!!,
                                    ad.revenue
                                )
                                if(showable != null) {
                                    showables.add(showable)
                                }
                            }
                    }
                }
            } catch (e : Exception){
                // Exceptions are caught per network, so a failing network is logged and the
                // remaining networks are still processed.
                BIDLog.d(title, "Failed to add SmartAdapter(${network.adapterName}) to waterfall. ${e.message}")
            }

        }
        // Sorting ascending and then reversing puts the highest price first; e.g. prices 1.0, 3.0,
        // 2.0 sort to 1.0, 2.0, 3.0 and end as 3.0, 2.0, 1.0. The sort is stable, so equal prices
        // end in the reverse of their insertion order.
        if(showables.size > 1) {
            showables.sortWith { o1, o2 ->
                o1.price compareTo (o2.price)
            }
        }
        showables.reverse()

        // The uid depends on both membership and order, so a price change that only reorders
        // adapters also changes it.
        val newUID = joinSlugs(showables.toTypedArray())

        // An empty waterfall yields an empty uid, which matches the initial value, so an empty
        // build at construction notifies nobody.
        if(uid != newUID) {
            uid = newUID
            BIDLog.d(describe(), "wf CHANGED. new uid: [$uid]")
            // Listeners receive this object and read the new showables and uid from it.
            listeners.forEach { l -> l.get()?.onEvent(this) }

            // removeIf exists only from API 24, so older devices prune with an explicit iterator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                listeners.removeIf { it.get() == null }
            else {
                val it = listeners.iterator()
                while (it.hasNext())
                    if (it.next().get() == null)
                        it.remove()
            }
        } else {
            BIDLog.d(describe(), "wf NOT chaged")
        }


    }



    /**
     * Returns null instead of throwing when the factory fails, after logging the message, and
     * onEvent then leaves that ad out. Full-screen adapters get only format.isRewarded, while
     * banner adapters get the whole format.
     */
    fun createFullScreenAdapter(
        network: NetworkAdapter,
        unitId: String?,
        placementId: String?,
        networkId: Int,
        adapterName: String?,
        price: Double?,
        adTag: String?,
        slug: String?,
        biddingSupported: Boolean,
        revenue: Double?
    ): SmartAdapter? {
        try {
            return SmartAdapter.factory.create(
                networkId,
                format.isRewarded,
                placementId,
                unitId,
                { completion ->
                    network.prepareForLoad()
                    // The adapter holds only this closure, so each load calls prepareForLoad on
                    // the network first and passes the completion through.
                    network.load(completion)
                },
                adapterName,
                price,
                adTag,
                slug,
                biddingSupported,
                revenue
            )

        } catch (e : Exception) {
            BIDLog.d(title, e.message.toString())
        }

        return null
    }

    fun createBannerAdapter(
        network: NetworkAdapter,
        unitId: String?,
        placementId: String?,
        networkId: Int,
        adapterName: String?,
        price: Double?,
        adTag: String?,
        slug: String?,
        biddingSupported: Boolean,
        revenue: Double?
    ): BannerSmartAdapter? {

        try {



            // Built the same way as the full-screen adapter, with the same null-on-failure
            // behavior.
            return BannerSmartAdapter.factory.create(
                networkId,
                format,
                placementId,
                unitId,
                { completion ->
                    network.prepareForLoad()
                    network.load(completion)
                },
                adapterName,
                price,
                adTag,
                slug,
                biddingSupported,
                revenue
            )

        } catch (e : Exception) {
            BIDLog.d(title, e.message.toString())
        }

        return null
    }

    //region listeners
    fun addListener(listener:WaterfallListener) { listeners.add(WeakReference(listener)) }
    /**
     * Matches by equality of the referent, so every entry holding an equal listener is removed;
     * cleared references are left for the pruning in onEvent.
     */
    fun removeListener(listener: WaterfallListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            listeners.removeIf { it.get() == listener }
        else {
            val it = listeners.iterator()
            while (it.hasNext())
                if (it.next().get() == listener)
                    it.remove()
        }
    }
    //endregion

    //region CacheKeysBuilder
    companion object CacheKeysBuilder {
        /**
         * Joins each slug() with dots in array order; e.g. slugs "x", "y", "z" give "x.y.z", and
         * an empty array gives "".
         */
        fun joinSlugs(showables : Array<AdNetwork>) : String {
            var s = ""
            showables.forEach {
                if(s.isEmpty()) {
                    s += it.slug()
                }else{
                    s += ".${it.slug()}"
                }
            }

            return s
        }

        /**
         * Ids without an entry, such as 5, come back as their decimal text, "5".
         */
        fun shortCode(id: Int): String {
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
         * Ids without an entry produce "adNetwork " followed by the id.
         */
        @Suppress("unused")
        fun networkName(id: Int): String {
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
         * Collects priority values rather than network ids, in input order, dropping every entry
         * whose priority is 0.
         */
        fun getNetworkIds( showables: Array<out AdNetwork>): Array<Int> {
            return showables.toList().filter {
                it.priority != 0
            }.map {
                it.priority
            }.toTypedArray()
        }

        /**
         * Each dot-separated token maps to its id, and any unrecognized token maps to 7. That
         * includes the single empty token from an empty uid; e.g. "apl.xyz" gives [1, 7].
         */
        fun parseUid(uid: String) : List<Int> {
            return uid.split('.').map{
                when(it){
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
                    else -> 7
                }
            }.toList()
        }

        /**
         * Returns a new list and leaves wf unchanged. Bidding networks rank by their current bid
         * price, or 0.0 when no bid exists, while others rank by fixed price. E.g. a bidder at
         * 2.5, a fixed 1.0 and a bidder with no bid end in that order.
         */
        fun sortedShowables(wf: ArrayList<AdNetwork>): List<AdNetwork> {
            val sortedListBiddingModel = arrayListOf<BiddingModel>()
            wf.forEach { showable ->
                if (showable.biddingSupported == true) {
                    sortedListBiddingModel.add(BiddingModel(showable, null, showable.bid?.price ?: 0.0))
                }else{
                    sortedListBiddingModel.add(BiddingModel(showable, null, showable.price))
                }
            }

            // sortByDescending is stable, so networks with equal prices keep their order from wf.
            sortedListBiddingModel.sortByDescending { it.price }

            return sortedListBiddingModel.map { it.adNetwork }
        }
    }
    //endregion

}
