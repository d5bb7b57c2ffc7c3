/*
 * Runs completion after a delay in seconds that doubles with each consecutive failure, up to 2^6 =
 * 64; a success resets the count and waits the full 64. Each attempt bumps currentTryId, and a
 * timer calls completion only if its id is still current.
 */
package io.renreria.sdk.utils

import kotlin.math.min
import kotlin.math.pow

class PowTimer(val completion: () -> Unit) {
    private var retryAttempt = 0
    private val RENRERIA_POW_TIMER_MAX_ATTEMPT = 6

    var timeInterval: Double = 0.0
        private set

    internal var currentTryId = 0

    fun clearFailureCounter() {
        retryAttempt = 0
    }

    fun tryAgainAfterSuccess(afterSuccess: Boolean) {
        if (afterSuccess) tryAgainOnSuccess() else tryAgainOnFailure()
    }

    fun tryAgainOnFailure() {
        retryAttempt++
        timeInterval = 2.0.pow(min(RENRERIA_POW_TIMER_MAX_ATTEMPT, retryAttempt).toDouble())
        tryAgain(++currentTryId)
    }

    fun tryAgainOnSuccess() {
        retryAttempt = 0
        timeInterval = 2.0.pow(RENRERIA_POW_TIMER_MAX_ATTEMPT.toDouble())
        tryAgain(++currentTryId)
    }

    private fun tryAgain(tryId: Int) {
        Timer(timeInterval) {
            if (tryId == currentTryId) completion()
        }
    }
}
