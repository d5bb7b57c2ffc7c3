/*
 * Runs completion after a growing delay: each backoff step sets the delay to 2 raised to min(6,
 * attempts), giving 2, 4, 8, 16, 32, 64 and then 64 again. The max-delay path uses 64 at once.
 * Each schedule increments token, so only the newest Timer calls completion.
 */
package io.renreria.sdk.utils

import kotlin.math.min
import kotlin.math.pow

class BackoffTimer(
    val completion: () -> Unit
) {
    var backoffDelay: Double = 0.0
        private set
    private var attempts: Int = 0
    private val maxExponent: Int = 6

    private var timer: Timer? = null
    private var token: Int = 0

    fun resetAttempts() {
        attempts = 0
    }

    fun scheduleNext(useMaxDelay: Boolean) {
        if (useMaxDelay) {
            scheduleMaxDelay()
        } else {
            scheduleBackoff()
        }
    }

    private fun scheduleBackoff() {
        attempts += 1
        backoffDelay = 2.0.pow(min(maxExponent, attempts))

        token += 1
        startTimer(token)
    }

    fun cancelTimer() {
        timer?.cancel()
    }

    private fun scheduleMaxDelay() {
        // Resetting attempts makes the next plain backoff start again at 2.
        attempts = 0
        backoffDelay = 2.0.pow(maxExponent)

        token += 1
        startTimer(token)
    }

    private fun startTimer(token: Int) {
        timer = Timer(backoffDelay) {
            // Only the most recently scheduled timer fires the completion
            if (token == this.token) completion()
        }
    }
}
