package io.renreria.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.renreria.networks.StandInFullscreen
import io.renreria.sdk.BIDConfiguration
import io.renreria.stubs.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * Does the host's part for the example: starts the stand-in servers, launches [ExampleActivity]
 * under Robolectric and plays the user, then prints what the servers received.
 */
fun main() {
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { println("example failed: ${it.trace}") }
    // Exit status 1 on any failure, so a calling script can check the outcome.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleHost {
    @Test
    fun run() {
        val server = StandInServer()
        server.bids.prices["liftoff-banner"] = 2.5
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_PUBID, "pub-1")
            .putExtra(ExampleActivity.EXTRA_WATERFALL_URL, server.waterfallUrl("pub-1", "${app.packageName}-android"))
            .putExtra(ExampleActivity.EXTRA_BID_URL, server.bids.url)
        // setup() takes the activity through create, start and resume, so onCreate has already
        // called RenreriaAds.start when this returns.
        val screen = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = screen.get()

        idleUntil { BIDConfiguration.isStarted }
        println("SDK started")
        activity.findViewById<View>(ExampleActivity.SHOW_ADS)!!.performClick()
        // Two passes: the interstitial first, then the rewarded ad that the interstitial's hide
        // creates.
        repeat(2) {
            // The user taps the full-screen ad, then closes it.
            idleUntil(15000) { runCatching { StandInFullscreen.shownOn(activity) }.isSuccess }
            StandInFullscreen.shownOn(activity).performClick()
            StandInFullscreen.shownOn(activity).close()
            // A condition that never holds runs the looper for the full default 3000 ms, so the
            // hide callbacks and the next load can proceed.
            idleUntil { false }
        }
        // The user taps the banner placeholder inside the banner view.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Child 1 of the activity's layout is the banner view added after the button. This waits
        // until the banner view has a child to click.
        idleUntil { ((layout.getChildAt(1) as? ViewGroup)?.childCount ?: 0) > 0 }
        (layout.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        idleUntil { false }

        // The app goes to the background: the SDK sends its analytics.
        screen.pause().stop()
        idleUntil { server.tracker.events.isNotEmpty() }
        // One more second of looper time for events that are still being sent.
        idleUntil(1000) { false }

        println("configuration requests: ${server.configRequests}")
        println("bid requests: ${server.bids.requests}")
        println("bid notices: ${server.bids.notices}")
        println("analytics events: ${server.tracker.events.map { it.optString("event") }}")
        server.stop()
    }

    /** Runs the main looper until [condition] holds or [millis] have passed. */
    private fun idleUntil(millis: Long = 3000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        // The condition is checked before each pass and a timeout throws nothing, so a step that
        // never happens surfaces in the statement that follows.
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // With the default of 3000 ms this gives about 300 passes.
            Thread.sleep(10)
        }
    }
}
