/*
 * Derives an app-wide foreground or background state from activity lifecycle events. Callbacks
 * registered on the Application keep one resumed flag per live activity and restart a 500 ms
 * main-thread timer. When the timer fires, syncConfigurationState sends ControlRegistry a "stop"
 * or "resume" notice only if the state differs from BIDConfiguration.isAppStopped, then updates
 * that flag. Resume, pause and destroy events also go straight to ControlRegistry.
 */
package io.renreria.sdk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.ControlRegistry
import java.util.concurrent.ConcurrentHashMap

class ContextHolder(context: Context) {

    /**
     * Keyed by the activity instance's identity hash, so two live instances of one activity class
     * have separate entries. True means resumed.
     */
    private val activityStates: ConcurrentHashMap<Int, Boolean> = ConcurrentHashMap()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Quiet period after the last lifecycle change before the state is checked.
     */
    private val delayMillis: Long = 500

    private val checkTask = Runnable {
        syncConfigurationState()
    }

    init {
        // Throws ClassCastException if the application context is not an Application.
        val app: Application = context.applicationContext as Application

        app.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Created activities count as not resumed until onActivityResumed sets true.
                activityStates[System.identityHashCode(activity)] = false
            }

            override fun onActivityStarted(activity: Activity) {
                activityStates[System.identityHashCode(activity)] = false
                scheduleCheck()
            }

            override fun onActivityResumed(activity: Activity) {
                ControlRegistry.activityResumed(activity)
                activityStates[System.identityHashCode(activity)] = true
                scheduleCheck()
            }

            override fun onActivityPaused(activity: Activity) {
                ControlRegistry.activityPaused(activity)
                activityStates[System.identityHashCode(activity)] = false
                scheduleCheck()
            }

            override fun onActivityStopped(activity: Activity) {
                activityStates[System.identityHashCode(activity)] = false
                scheduleCheck()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                ControlRegistry.activityDestroyed(activity)
                activityStates.remove(System.identityHashCode(activity))
            }

        })
    }

    // Debounces lifecycle changes so the foreground/background check runs once after transitions settle
    private fun scheduleCheck() {
        // Cancelling the pending run first means only the last event's timer survives.
        handler.removeCallbacks(checkTask)
        handler.postDelayed(checkTask, delayMillis)
    }

    private fun syncConfigurationState() {
        // Example: switching from A to B gives A paused, B started and B resumed within 500 ms, so
        // the check runs once, finds B true and sends nothing.
        if (!activityStates.containsValue(true)) {
            if (!BIDConfiguration.isAppStopped) {
                ControlRegistry.notifyAppState("stop")
                BIDConfiguration.isAppStopped = true
            }
        } else {
            if (BIDConfiguration.isAppStopped) {
                ControlRegistry.notifyAppState("resume")
                BIDConfiguration.isAppStopped = false
            }
        }
    }
}
