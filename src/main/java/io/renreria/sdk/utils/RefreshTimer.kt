/*
 * Turns an interval into a CountDownTimer whose end runs the one stored action.
 */
package io.renreria.sdk.utils

import android.os.CountDownTimer

/**
 * Builds the banner's refresh countdown. The countdown runs the action set with onTick once, when
 * it ends; start() on the countdown runs it again from a full interval.
 */
class RefreshTimer {
    private var tickAction: (() -> Unit)? = null

    /**
     * interval is in seconds.
     */
    fun createCountDown(interval: Double): CountDownTimer {
        // Example: 60.0 gives 60000 ms; parts of a millisecond are cut off.
        val millis = (interval * 1000).toLong()
        return object : CountDownTimer(millis, millis) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // The action is read at the end, so one set after createCountDown still runs; with
                // none set, nothing happens.
                tickAction?.invoke()
            }
        }
    }

    fun onTick(action: () -> Unit) {
        tickAction = action
    }
}
