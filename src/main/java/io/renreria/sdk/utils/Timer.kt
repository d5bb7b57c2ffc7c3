package io.renreria.sdk.utils

import android.os.CountDownTimer

class Timer(
    val interval: Double,
    val completion: (Timer) -> Unit
) {
    var isValid = true

    init {
        reschedule()
    }

    /**
     * interval is in seconds. Each reschedule() schedules one more countdown that finishes once
     * and has no useful ticks.
     */
    fun reschedule() {
        object : CountDownTimer((interval * 1000).toLong(), (interval * 1000).toLong()) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                if (isValid) completion(this@Timer)
            }
        }.start()
    }

    /**
     * This suppresses completion for every countdown already started, though the countdowns
     * themselves still run.
     */
    fun cancel() {
        isValid = false
    }
}
