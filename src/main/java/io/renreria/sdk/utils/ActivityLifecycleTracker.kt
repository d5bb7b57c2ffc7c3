/*
 * Tracks whether the app is in the foreground or background by counting started activities through
 * lifecycle callbacks registered on the Application at construction. Stops bring the count down
 * under a lock. At zero, outside a configuration change, isInBackground is set and "stop" is sent;
 * the next resume sends "resume" and clears the flag. Resume, pause and destroy are also forwarded
 * per activity to NetworkEventDispatcher.
 */
package io.renreria.sdk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.NetworkEventDispatcher

class ActivityLifecycleTracker(context: Context) {

    var activityCount = 0
    private val lock = Object()

    init {
        // Registering on the application makes callbacks arrive for every activity, not only the
        // one whose context was passed in.
        val app = context.applicationContext as Application
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                synchronized(lock) {
                    activityCount += 1
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Checking before the flag is cleared means "resume" is sent only on the first
                // resume after a background stop.
                if (BIDConfiguration.isInBackground) {
                    NetworkEventDispatcher.notifyStateChanged("resume")
                }
                BIDConfiguration.isInBackground = false
                NetworkEventDispatcher.dispatchResume(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                NetworkEventDispatcher.dispatchPause(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                synchronized(lock) {
                    if (activityCount > 0) {
                        activityCount -= 1
                    }
                    // No started activities left: the app went to the background, unless the
                    // activity is only being recreated for a configuration change
                    if (activityCount == 0 && !activity.isChangingConfigurations) {
                        BIDConfiguration.isInBackground = true
                        NetworkEventDispatcher.notifyStateChanged("stop")
                    }
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                NetworkEventDispatcher.dispatchDestroy(activity)
            }
        })
    }

}
