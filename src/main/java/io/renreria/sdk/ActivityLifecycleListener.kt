/*
 * Three activity events, each passed the activity it concerns. None of them has a default body.
 */
package io.renreria.sdk

import android.app.Activity

/**
 * Receives the activity callbacks NetworkEventDispatcher passes on to "activity_control"
 * subscribers.
 */
interface ActivityLifecycleListener {
    fun onResume(activity: Activity)
    fun onPause(activity: Activity)
    fun onDestroy(activity: Activity)
}
