/*
 * Runs an auction over a waterfall of ad networks. Each bidding network is asked for a bid, and
 * when the last one answers, the highest-priced bid wins and every other priced bid is told it
 * lost. The winner is then merged with the non-bidding networks into one list sorted by price and
 * passed to completion. The bids list and winner written here stay on the instance, so
 * finishAuction depends on runAuction having reached resolveBids first.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.mediation.AdNetwork
import io.renreria.sdk.utils.Timer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AuctionManager {

    private val bids: MutableList<BiddingModel> = mutableListOf()

    private var winner: BiddingModel? = null

    private val lock = ReentrantLock()

    fun runAuction(waterfall: List<AdNetwork>, completion: (networks: Array<AdNetwork>, bid: BiddingModel?)-> Unit){
        val biddingNetworks = waterfall.filter { network -> network.isBidding() == true }.toTypedArray()
        val nonBiddingNetworks = waterfall.filter { network -> network.isBidding() == false }.toTypedArray()
        var countBidding = 0

        // With no bidding networks, completion gets the original waterfall order and no bid.
        if (biddingNetworks.isEmpty()){
            completion(waterfall.toTypedArray(), null)
            return
        }
        val pricedBids = ArrayList<BiddingModel>()
        for (network in biddingNetworks){
            var timer: Timer? = null
            // Every reply adds to countBidding, whether it carries a price or an error, so the
            // last reply of any kind settles the auction.
            timer = network.requestBid(15.0){bid: RenreriaBid?, error:Error? ->
                timer?.cancel()
                countBidding++

                if (bid != null && bid.price != null && error == null){
                    lock.withLock {
                        pricedBids.add(BiddingModel(network, bid, bid.price!!))
                    }
                }
                if (biddingNetworks.size == countBidding){
                    lock.withLock {
                        // For example, with prices 1.2, 2.5 and 0.8 the winner is 2.5, and the
                        // other two get onLose with 2.5 and the winner's name. With no priced bids
                        // the winner is null.
                        winner = pricedBids.maxByOrNull { model -> model.price ?:0.0}

                        for (model in pricedBids){
                            if (winner != model)
                                model.bid?.onLose(winner?.price?:0.0,winner?.adNetwork?.name() ?:"",model.price, model.adNetwork.name())
                        }
                        resolveBids(winner,nonBiddingNetworks,completion)
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome to the winning bid once the ad has been served; network is the one that
     * served, or null if none did.
     */
    fun finishAuction(network: AdNetwork?){
        if (winner == null) return

        // The competitor price comes from the highest-priced non-bidding entry that resolveBids
        // stored.
        val nonBiddingModels = bids.filter { model -> model.adNetwork.isBidding() == false }
        val maxModel = nonBiddingModels.maxByOrNull { model -> model.adNetwork.price() }

        lock.withLock {
            if (network == null){
                // With no network served, the winner loses to the best non-bidding network, or to
                // 0.0 and an empty name if there is none.
                winner?.bid?.onLose(maxModel?.adNetwork?.price()?:0.0, maxModel?.adNetwork?.name() ?:"", winner!!.price ?:0.0, winner!!.adNetwork.name() ?: "")
            }else{
                if (winner!!.adNetwork != network){
                    winner?.bid?.onLose(network.price(), network.name(), winner!!.price ?:0.0, winner!!.adNetwork.name() ?: "")
                }else{
                    winner!!.bid?.onWin(maxModel?.adNetwork?.price(), maxModel?.adNetwork?.name())
                }
                bids.clear()
            }
        }
    }

    /**
     * A null winner leaves only the non-bidding networks, in their original order.
     */
    private fun resolveBids(winnerModel:BiddingModel?, nonBiddingNetworks: Array<AdNetwork>, completion: (networks: Array<AdNetwork>, bid: BiddingModel?) -> Unit) {
        if (winnerModel == null){
            completion(nonBiddingNetworks,winnerModel)
            return
        }
        bids.clear()
        for (network in nonBiddingNetworks){
            bids.add(BiddingModel(network, null, network.price()))
        }
        bids.add(winnerModel)
        // For example, non-bidding prices 3.0 and 1.0 with a winning bid of 2.0 give the order
        // 3.0, 2.0, 1.0. The sort is stable, so on a tie a non-bidding network stays ahead of the
        // winner.
        val sorted = bids.sortedWith(BidPriceComparator())

        val networks = lock.withLock {
            sorted.map { model -> model.adNetwork }.toTypedArray()
        }
        completion(networks, winnerModel)
    }

    // Orders models by price, highest first
    private class BidPriceComparator : Comparator<BiddingModel> {
        /**
         * compareValues ranks null below any number, so the reversed arguments put models with a
         * null price last.
         */
        override fun compare(o1: BiddingModel, o2: BiddingModel): Int {
            return compareValues(o2.price, o1.price)
        }
    }
}
