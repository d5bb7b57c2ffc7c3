package io.renreria.sdk.mediation

import android.os.Build
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.adapters.BannerSmartAdapter
import io.renreria.sdk.adapters.FullscreenAdapter
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.utils.CancelTask
import java.lang.ref.WeakReference

class AdMediator(
    val format: AdFormat,
    nt: MediationManager,
    val label: String?
) : NetworkListener {
    val waterfallName = "${format.name} Waterfall"
    private val listeners = ArrayList<WeakReference<WaterfallListener>>()

    var uid: String = ""
        private set
    var adapters: ArrayList<MediationAdBase> = ArrayList()

    init {
        // The init block must stay below the property declarations; listeners and adapters are
        // initialized in order, and rebuild uses both.
        nt.addListener(this)
        rebuild(nt)
    }

    fun describe(): String {
        val tag = if (label.isNullOrEmpty()) "" else ":$label"
        return "${format.name}$tag WF$uid]"
    }

    override fun rebuild(nt: MediationManager) {
        adapters.clear()

        nt.adapters
            .forEach { network ->
                try {

                    when (format.typeAds) {
                        "full_screen_ads" -> {
                            network.getFullscreenAds
                                ?.filter {
                                    // Requiring isRewarded and networkCode to be non-null here
                                    // keeps the !! calls below from throwing.
                                    it.format?.currentFormat() == format.currentFormat()
                                            && it.isRewarded != null && network.networkCode != null

                                }?.forEach { placement ->
                                    createFullScreenAdapter(
                                        network,
                                        placement.adUnit,
                                        network.adTag,
                                        network.networkCode!!,
                                        network.name,
                                        placement.price,
                                        network.bidParamOne,
                                        network.bidParamTwo,
                                        placement.isRewarded!!
                                    )?.let { adapters.add(it) }
                                }
                        }

                        "banner_ads" -> {
                            network.getBannerAds
                                ?.filter { it.format?.currentFormat() == format.currentFormat() && it.isRewarded != null && network.networkCode != null }
                                ?.forEach { placement ->
                                    createBannerAdapter(
                                        network = network,
                                        placement = placement.adUnit,
                                        tag = network.adTag,
                                        networkCode = network.networkCode!!,
                                        networkName = network.name,
                                        priceValue = placement.price,
                                        bidParamOne = network.bidParamOne,
                                        bidParamTwo = network.bidParamTwo,
                                        isRewarded = placement.isRewarded!!
                                    )?.let { adapters.add(it) }
                                }

                        }
                    }
                } catch (e: Exception) {
                    // A failure on one network is logged and the loop moves on. Adapters this
                    // network added before the throw stay in the list.
                    BIDLog.d(waterfallName, "Failed to add SmartAdapter(${network.name}) to waterfall. ${e.message}")
                }

            }

        if (adapters.size > 1) {
            adapters.sortWith(ShowableComparator())
        }
        // The sort is ascending, so this reverse puts the highest price first. The sort is stable,
        // so after reversing, adapters with equal prices end up in the opposite order to the one
        // they were added in.
        adapters.reverse()

        // The uid joins the adapters' slugs in waterfall order, so reordering the waterfall
        // changes it just as adding or dropping an adapter does.
        val currentUid = WaterfallHasher.buildUid(adapters.toTypedArray())
        if (uid != currentUid) {
            BIDLog.d(describe(), "wf CHANGED. new uid: [$currentUid]")
            uid = currentUid
            // Listeners whose references were cleared are skipped here and pruned right after.
            // Pruning happens only when the uid changes.
            listeners.forEach { it.get()?.onWaterfallChanged(this) }
            // removeIf is only available from API 24
            if (Build.VERSION.SDK_INT >= 24) {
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
            BIDLog.d(describe(), "wf NOT chaged")
        }
    }

    private fun fetchNetworkBid(
        network: NetworkAdapter,
        completion: (Boolean, String?) -> Unit): CancelTask {
        network.prepare()
        return network.load(completion)
    }

    private fun fetchNetworkAd(
        network: NetworkAdapter,
        completion: (Boolean, String?) -> Unit): CancelTask {
        network.prepare()
        return network.load(completion)
    }

    fun createFullScreenAdapter(
        network: NetworkAdapter,
        placement: String?,
        tag: String?,
        networkCode: Int,
        networkName: String?,
        priceValue: Double?,
        bidParamOne: String?,
        bidParamTwo: String?,
        isRewarded: Boolean
        ): FullscreenAdapter? {
        return try {
            // The mediator's own format.isRewarded is passed along with the placement's isRewarded
            // flag.
            FullscreenAdapter.create(
                networkCode,
                format.isRewarded,
                tag,
                placement,
                { completion -> fetchNetworkBid(network, completion) },
                networkName,
                priceValue,
                bidParamOne,
                bidParamTwo,
                isRewarded
            )
        } catch (e: Exception) {
            // An exception with no message logs the text "null".
            BIDLog.d(waterfallName, e.message.toString())
            null
        }
    }

    fun createBannerAdapter(
        network: NetworkAdapter,
        placement: String?,
        tag: String?,
        networkCode: Int,
        networkName: String?,
        priceValue: Double?,
        bidParamOne: String?,
        bidParamTwo: String?,
        isRewarded: Boolean): BannerSmartAdapter? {
        return try {
            BannerSmartAdapter.create(
                networkCode,
                format,
                tag,
                placement,
                { completion -> fetchNetworkAd(network, completion) },
                networkName,
                priceValue,
                bidParamOne,
                bidParamTwo,
                isRewarded
            )
        } catch (e: Exception) {
            BIDLog.d(waterfallName, e.message.toString())
            null
        }
    }

    fun addListener(listener: WaterfallListener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly or it stops
        // getting callbacks. Adding the same listener twice means it is notified twice.
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: WaterfallListener) {
        // removeIf is only available from API 24
        if (Build.VERSION.SDK_INT >= 24) {
            // This matches with equals and removes every entry equal to the listener. Cleared
            // references are not removed here.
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

    companion object WaterfallHasher {
        /**
         * For example, slugs "apl" and "max" give "apl.max", with no leading or trailing dot.
         */
        fun buildUid(showables: Array<MediationAdBase>): String {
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

        fun networkCode(networkId: Int): String {
            // Ids not listed, 5 included, come back as the number in text form.
            return when (networkId) {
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
                else -> "$networkId"
            }
        }

        fun networkName(networkId: Int): String {
            return when (networkId) {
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
                else -> "AdNetwork $networkId"
            }
        }

        fun collectNetworkIds(showables: Array<MediationAdBase>): Array<Int> {
            val networks = mutableListOf<Int>()
            showables.forEach { network ->
                if (network.adapterId() != 0) {
                    networks.add(network.adapterId())
                }
            }
            return networks.toTypedArray()
        }

        fun parseUid(uid: String): List<Int> {
            val networks = mutableListOf<Int>()
            // A numeric slug from networkCode's fallback, such as "13", is not listed here and
            // maps to 7. "adk" maps to 5, which networkCode never produces.
            uid.split(".").forEach { slug ->
                networks.add(
                    when (slug) {
                        "apl" -> 1
                        "max" -> 2
                        "unt" -> 3
                        "lif" -> 4
                        "chb" -> 6
                        "adm" -> 7
                        "sta" -> 8
                        "dgt" -> 9
                        "fcb" -> 10
                        "myt" -> 11
                        "yan" -> 12
                        "adk" -> 5
                        // unknown slugs fall back to admob
                        else -> 7
                    }
                )
            }
            return networks.toList()
        }

        fun sortByPrice(adNetworkArray: ArrayList<MediationAdBase>): List<MediationAdBase> {
            val biddingModelList = mutableListOf<BiddingModel>()

            for (network in adNetworkArray) {
                // Ready bidders rank by their live bid, or 0.0 when there is none. All others rank
                // by their configured price.
                if (network.isBidderReady == true) {
                    val renreriaBid = network.getBid
                    val price = renreriaBid?.price
                    biddingModelList.add(
                        BiddingModel(
                            adNetwork = network,
                            bannerAd = null,
                            price = if (renreriaBid != null && price != null) price else 0.0
                        )
                    )
                } else {
                    biddingModelList.add(
                        BiddingModel(
                            adNetwork = network,
                            bannerAd = null,
                            price = network.getPriceValue
                        )
                    )
                }
            }

            // An ascending stable sort followed by a reverse puts the highest price first, with
            // ties in reverse input order.
            return biddingModelList.sortedWith(BidPriceComparator()).reversed().map { it.adNetwork }
        }

        private class BidPriceComparator : Comparator<BiddingModel> {
            override fun compare(a: BiddingModel, b: BiddingModel): Int {
                return compareValues(a.price, b.price)
            }
        }
    }
    private class ShowableComparator : Comparator<MediationAdBase> {
        override fun compare(a: MediationAdBase, b: MediationAdBase): Int {
            // If prices can be null, compareValues sorts them lowest, so after the reverse in
            // rebuild they come last.
            return compareValues(a.getPriceValue, b.getPriceValue)
        }
    }
}
