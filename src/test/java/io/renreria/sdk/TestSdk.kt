/*
 * Helpers shared by the Robolectric tests. One resets SDK state kept in static fields, one polls
 * the main looper for a condition under a real-time limit, and one builds a configuration aimed at
 * a local StandInServer.
 */
package io.renreria.sdk

import android.os.Looper
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.analytics.AnalyticsEvent
import io.renreria.stubs.StandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Clears what the SDK keeps for the whole process (started flag, manager, network adapters, analytics back-ends). */
fun resetSdk() {
    BIDConfiguration.isStarted = false
    RenreriaAds.networks = null
    // The adapter and analytics caches are private static maps, so reflection reaches them;
    // get(null) reads a static field.
    NetworkAdapter::class.java.getDeclaredField("alreadyCreatedAdapters")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    AnalyticsEvent::class.java.getDeclaredField("instances")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
}

/** Runs the main looper until [condition] holds or [millis] have passed. */
fun idleUntil(millis: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    // The condition is checked before each idle, and the loop ends silently at the deadline, so
    // callers must assert afterwards.
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The short real sleep lets work on other threads move on between idles.
        Thread.sleep(10)
    }
}

/** A configuration whose waterfall is [server]'s for publisher [pubid] and this app. */
fun configFor(server: StandInServer, pubid: String = "pub-1") = BIDConfiguration().apply {
    // Uses the same "<package>-android" app id that StartTest expects in the request path.
    setWaterfallCustomURL(server.waterfallUrl(pubid, "${RuntimeEnvironment.getApplication().packageName}-android"))
}
