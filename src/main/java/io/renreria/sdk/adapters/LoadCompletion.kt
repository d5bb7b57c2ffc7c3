/*
 * Wraps a load completion: it cancels and clears the attempt's timeout, marks loading finished,
 * then reports the attempt's ad, or an error when none exists.
 */
package io.renreria.sdk.adapters

import io.renreria.sdk.adapters.SmartAdapter.LoadAttempt

class LoadCompletion(private val loadHolder: LoadAttempt,
                      private val completion: (Any?, String?, Error?) -> Unit
) : (Any?, String?, Error?) -> Unit {
	override fun invoke(ad: Any?, info: String?, error: Error?) {

		this.loadHolder.timeoutTask?.cancel()

		this.loadHolder.timeoutTask = null

		loadHolder.isLoading = false

		loadHolder.ad ?: run {
			completion(null, info, Error("Ad to load is null"))
			return
		}

		// Passes the attempt's own ad, ignoring the ad argument.
		completion(this.loadHolder.ad, info, error)
	}
}
