/*
 * Declares a bid request that takes app, account and format details and reports back through a
 * bid-or-error callback.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.AdFormat

interface RenreriaBidRequester {
    fun requestBidsWithCompletion(token:String?, adTag:String?,appId:String?,accountId:String?,
                                  adFormat:AdFormat?,testMode:Boolean?, coppa:Boolean?,
                                  bidCompletion:(bid: RenreriaBid?, error: Error?)-> Unit)
}
