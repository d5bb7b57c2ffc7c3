/*
 * Runs a bid round across the bidding-enabled networks of a waterfall, keeps the highest bid,
 * tells the other bidders they lost, and merges the winner into the non-bidding networks sorted by
 * price before calling completion. Each bid callback adds to shared state: the count of callbacks,
 * a result list guarded by lock, and a log string. The last callback to arrive does the selection.
 * The companion functions settle bids after a round: they call onWin or onLose and send a summary
 * line to an AnalyticsTracker.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.mediation.MediationNetworks
import io.renreria.sdk.utils.CancellableTask
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class BidCoordinator {
    companion object BidReporter {
        /**
         * Settles a single bidding result. It returns early when either input is null or when no
         * network has bidding enabled.
         */
        internal fun logWinLose(
            format: AdFormat,
            networks: Array<AdNetwork>?,
            biddingResult: BiddingModel?,
            winner: AdNetwork?,
        ) {
            if (biddingResult == null || networks == null) {
                return
            }
            if (networks.all { it.biddingEnabled == false }) {
                return
            }
            val tracker =
                AnalyticsTracker.create(UUID.randomUUID().toString(),
                    MediationNetworks.bidderSummary(networks),
                    MediationNetworks.waterfallSummary(networks),
                    format.slug())
            // The highest-priced non-bidding network is the competing price and name passed to
            // onWin and onLose. It is null when every network bids.
            val maxAds = networks.filter { it.biddingEnabled == false }.maxByOrNull { it.price }
            val message: String
            // A null winner always counts as a loss.
            if (winner != null && biddingResult.adNetwork == winner) {
                val price = biddingResult.bid?.price ?: .0
                message = "${format.name} ${biddingResult.adNetwork.name()} win with price $price ||"
                biddingResult.bid?.onWin(maxAds?.price, maxAds?.name())
            } else {
                // When the bid has no price, the logged loss price falls back to the top
                // non-bidding price.
                val price = biddingResult.bid?.price ?: maxAds?.price
                message = "${format.name} ${biddingResult.adNetwork.name()} lose with price $price ||"
                biddingResult.bid?.onLose(maxAds?.price, maxAds?.name(), biddingResult.price, biddingResult.adNetwork.name())
            }
            tracker.report(message)
        }

        /**
         * Settles every bidding network in data. The winner gets onWin; the others get onLose and
         * are destroyed. Every bidding network is released in both cases.
         */
        internal fun logBidResults(
            slotType: AdFormat,
            data: Array<AdNetwork>?,
            winner: AdNetwork?,
        ) {
            if (data == null) {
                return
            }
            if (data.all { it.biddingEnabled == false }) {
                return
            }
            val tracker =
                AnalyticsTracker.create(UUID.randomUUID().toString(),
                    MediationNetworks.bidderSummary(data),
                    MediationNetworks.waterfallSummary(data),
                    slotType.slug())
            var resultLog = ""
            val maxAds = data.filter { it.biddingEnabled == false }.maxByOrNull { it.price }
            val biddingNetworks = data.filter { it.biddingEnabled == true }
            // This is the second bidder in list order, not by price. Its bid price is the price
            // that each loser logs.
            val secondWinner = biddingNetworks.getOrNull(1)
            for (network in biddingNetworks) {
                if (winner != null && network == winner) {
                    val price = network.bid?.price ?: .0
                    resultLog = "$resultLog${slotType.name} ${network.name()} win with price $price ||"
                    network.bid?.onWin(maxAds?.price ?: .0, maxAds?.name() ?: "")
                } else {
                    // A network without a bid adds no log text, but it is still destroyed and
                    // released.
                    resultLog = if (network.bid != null) {
                        val price =
                            secondWinner?.bid?.price ?: maxAds?.price
                        "$resultLog${slotType.name} ${network.name()} lose with price $price ||"
                    } else resultLog
                    network.bid?.onLose(maxAds?.price ?: .0,
                        maxAds?.name() ?: "",
                        network.bid?.price ?: .0,
                        network.name())
                    network.destroy()
                }
                network.release()
            }
            tracker.report(resultLog)
        }
    }

    private val lock = ReentrantLock()
    private val tag = "Bidding"

    /**
     * Calls completion with a null model in three cases: no network bids, a bidder already holds a
     * ready ad, or no bid succeeds. In the last case completion gets only the non-bidding
     * networks.
     */
    fun runBidding(
        waterfall: List<AdNetwork>,
        slotType: AdFormat,
        completion: (Array<AdNetwork>, BiddingModel?) -> Unit,
    ) {
        val biddingNetworks = waterfall.filter { it.biddingEnabled == true }.toTypedArray()
        val nonBiddingNetworks = waterfall.filter { it.biddingEnabled == false }.toTypedArray()
        if (biddingNetworks.isEmpty()) {
            completion(waterfall.toTypedArray(), null)
            return
        }
        // Any ready bidder ends the round early, and the waterfall keeps its original order.
        if (biddingNetworks.any { it.isAdReady }) {
            val winner = waterfall.firstOrNull { it.biddingEnabled == true && it.isAdReady }
            BIDLog.d(tag,
                "The current bidding is skipped because there is a loaded winner (${winner?.name()})")
            completion(waterfall.toTypedArray(), null)
            return
        }
        val tracker =
            AnalyticsTracker.create(UUID.randomUUID().toString(),
                MediationNetworks.bidderSummary(waterfall.toTypedArray()),
                MediationNetworks.waterfallSummary(waterfall.toTypedArray()),
                slotType.slug())
        var resultLog = ""
        val results = mutableListOf<BiddingModel>()
        var count = 0
        biddingNetworks.forEach {
            var task: CancellableTask? = null
            // The callback reads task through the var, so it cancels the handle that requestBid
            // returned.
            task = it.requestBid(5.0) { result, error ->
                task?.cancel()
                count += 1
                val price = result?.price
                // A callback counts as a bid only when it has a result, a non-null price and no
                // error. Any other callback only appends error text.
                if (result != null && price != null && error == null) {
                    lock.withLock {
                        results.add(BiddingModel(it, result, price))
                        BIDLog.d(tag, "${slotType.name} ${it.name()}. Price : $price")
                    }
                } else {
                    resultLog = "$resultLog${slotType.name} ${it.name()} Error : ${error?.message}${
                        if (biddingNetworks.size > 1) " || " else ""
                    }"
                    BIDLog.d(tag, "${slotType.name} ${it.name()} failed bid. Error : ${error?.message}")
                }
                // The round closes on the callback that brings count up to the number of bidders.
                // For example, with three bidders of which one fails, the third callback to arrive
                // runs the selection.
                if (biddingNetworks.size == count) {
                    lock.withLock {
                        // On a tie, the earliest-added maximum wins. An empty list gives a null
                        // best.
                        val best = results.maxByOrNull { it.price ?: .0 }
                        results.forEach { model ->
                            if (model != best) {
                                resultLog =
                                    "$resultLog${slotType.name} ${model.adNetwork.name()} lose with price ${model.price ?: .0} ||"
                                // Each loser is released and told the winning price and network
                                // name.
                                model.adNetwork.release()
                                model.bid?.onLose(best?.price ?: .0,
                                    best?.adNetwork?.name() ?: "",
                                    model.price,
                                    model.adNetwork.name())
                            }
                        }
                        winner(best,
                            nonBiddingNetworks,
                            completion)
                        tracker.report(resultLog)
                    }
                }
            }
        }
    }

    /**
     * Wraps each non-bidding network with its own price and a null bid, adds the winner, and sorts
     * from high to low. For example, non-bidders at 2.0 and 0.5 with a winning bid of 1.2 give the
     * order 2.0, 1.2, 0.5.
     */
    private fun winner(
        winner: BiddingModel?,
        failedBidNetworks: Array<AdNetwork>,
        completion: (Array<AdNetwork>, BiddingModel?) -> Unit,
    ) {
        if (winner == null) {
            completion(failedBidNetworks, null)
        } else {
            val adsToSortList = mutableListOf<BiddingModel>()
            failedBidNetworks.forEach {
                adsToSortList.add(BiddingModel(it, null, it.price))
            }
            adsToSortList.add(winner)
            val sortedList = adsToSortList.sortedWith(PriceComparator())
            val ads = lock.withLock {
                sortedList.map { it.adNetwork }
            }
            completion(ads.toTypedArray(), winner)
        }
    }

    /**
     * Reversing the arguments puts higher prices first. Because compareValues ranks null below any
     * value, entries with a null price sort last.
     */
    class PriceComparator : Comparator<BiddingModel> {
        override fun compare(o1: BiddingModel?, o2: BiddingModel?): Int {
            return compareValues(o2?.price, o1?.price)
        }
    }
}
