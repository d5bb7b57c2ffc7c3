/*
 * Robolectric tests for two process-wide helpers: NetworkEventDispatcher's start broadcast to its
 * listeners and BackoffTimer's retry delay. The backoff test then moves the main looper's clock
 * forward to see how many of the scheduled retries actually run.
 */
package io.renreria.sdk

import android.os.Looper
import io.renreria.sdk.utils.BackoffTimer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommonLayerTest {

    @Test
    fun networkStartStartsEachWaitingListenerOnceThenForgetsIt() {
        val started = mutableListOf<String>()
        NetworkEventDispatcher.subscribe(object : NetworkStartDelegate {
            override fun start() { started.add("a") }
        }, "network_start")
        NetworkEventDispatcher.subscribe(object : NetworkStartDelegate {
            override fun start() { started.add("b") }
        }, "network_start")

        // The second call must start no one, because each listener is expected to be dropped after
        // its first start.
        NetworkEventDispatcher.startNetworks()
        NetworkEventDispatcher.startNetworks()

        assertEquals(listOf("a", "b"), started)
    }

    @Test
    fun backoffDelayDoublesPerFailureAndResetsAfterSuccess() {
        var fired = 0
        val timer = BackoffTimer { fired++ }

        // Three failures in a row, reading the delay after each one; the expected values show it
        // doubling from 2 to 4 to 8.
        val delays = (1..3).map { timer.scheduleNext(false); timer.backoffDelay }
        timer.resetAttempts()
        timer.scheduleNext(false)

        assertEquals(listOf(2.0, 4.0, 8.0), delays)
        // After resetAttempts, one more failure gives the first delay, 2.0, again.
        assertEquals(2.0, timer.backoffDelay, 0.0)
        // Only the latest of the four scheduled retries reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten virtual seconds is past every delay scheduled, 8 s at most, so any retry still
        // queued would also have fired and raised the count above 1.
        assertEquals(1, fired)
    }
}
