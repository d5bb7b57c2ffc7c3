/*
 * An OpenRTB-style bid reports its auction outcome by firing tracking URLs. onWin, onLose and
 * onImpression each fill in macro values, substitute them into their URL, and send a GET that
 * nobody waits for. The macro values stay on the instance, so values set by onWin or onLose also
 * fill a later impression URL. Any macro without a value is stripped before sending.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.BIDLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

class OrtbBid(override var nativeBid: Any?,
              override var price: Double?,
              val winUrl: String?,
              val lossUrl: String?,
              val impressionUrl: String?) : RenreriaBid
{

    companion object {
        // Sends a GET request to the tracking URL in the background
        private fun fireUrl(url: String?){
            if (url.isNullOrEmpty())
                return

            // Each call starts its own IO coroutine, and failures are only logged.
            CoroutineScope(Dispatchers.IO).launch {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    // Reading the status is what sends the request.
                    connection.responseCode
                } catch (ex: Exception) {
                    BIDLog.d("RenreriaORTBBid", "Error get $url Error: ${ex.message}")
                } finally {
                    connection?.disconnect()
                }
            }
        }
    }


    // Each stays null until an outcome call sets it, and a null value lets its macro be stripped.
    private var auctionPrice: String? = null
    private var minToWin: String? = null
    private var bidRatio: String? = null
    private var lossCode: String? = null

    override fun onWin(competitorPrice: Double?, competitorNetwork: String?) {
        auctionPrice = price.toString()
        // A missing competitor price replaces the macro with an empty string.
        minToWin = competitorPrice?.toString() ?: ""
        fireUrl(applyMacros(winUrl))
    }

    override fun onLose(winnerPrice: Double?, winnerNetwork: String?, bidPrice: Double?, bidNetwork: String?) {
        auctionPrice = price.toString()
        minToWin = winnerPrice?.toString() ?: ""
        lossCode = "102"
        // For example, a winner price of 3.0 against this price of 1.5 gives a ratio of "2.0". A
        // zero price skips the ratio.
        if(price != null && winnerPrice != null){
            price!!.apply {
                if (this > 0)
                    bidRatio = (winnerPrice / this).toString()
            }
        }
        fireUrl(applyMacros(lossUrl))
    }

    override fun onImpression(){
        fireUrl(applyMacros(impressionUrl))
    }

    private fun applyMacros(url: String?): String? {
        var result = url ?: return null

        // When a value is null, run is skipped and result is kept unchanged.
        result = auctionPrice?.run { result.replace("\${AUCTION_PRICE}", this) } ?: result
        result = minToWin?.run { result.replace("\${AUCTION_MIN_TO_WIN}", this) } ?: result
        result = lossCode?.run { result.replace("\${AUCTION_LOSS}", this) } ?: result
        result = bidRatio?.run { result.replace("\${AUCTION_MBR}", this) } ?: result

        // Strip any remaining unknown macros
        var startIndex = -1
        var endIndex = -1
        // Removes each remaining macro in turn, so "a${X}b${Y}" becomes "ab".
        while (result.indexOf("\${").also { startIndex = it } != -1) {
            endIndex = result.indexOf("}", startIndex)
            // An unclosed macro stops the loop, and every "${" left is deleted, so "a${b" becomes
            // "ab".
            if (endIndex == -1){
                result = result.replace("\${", "")
                break
            }
            result = result.replaceRange(startIndex, endIndex+1, "")
        }

        return result
    }
}
