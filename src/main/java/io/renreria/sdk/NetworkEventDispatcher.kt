/*
 * Keeps three process-wide listener lists in a singleton: one-shot network-start callbacks, weakly
 * held activity lifecycle listeners and ad state listeners. Each list is created lazily on its
 * first subscription. Every access goes through ?., so nothing happens while a list is null.
 * startNetworks fires the start callbacks and then clears them. Listeners subscribed after that
 * wait for a later call. No locking is done around the lists.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Build
import java.lang.ref.WeakReference

internal object NetworkEventDispatcher {
    private var networkStartListeners: ArrayList<NetworkStartDelegate>? = null
    /**
     * Weak references let a listener be collected without unsubscribing. Entries whose referent is
     * cleared stay in the list until the next activity_control subscription prunes them.
     */
    private var activityListeners: ArrayList<WeakReference<ActivityLifecycleListener>>? = null
    private var stateListeners: ArrayList<StateListener>? = null

    // NetworkStart
    fun startNetworks() {
        networkStartListeners?.forEach { it.start() }
        // Clearing after the loop makes each callback one-shot. The list stays allocated, but it
        // is empty.
        networkStartListeners?.clear()
    }

    /**
     * The notification string selects the list, and any other value is silently ignored.
     */
    fun subscribe(listener: Any, notification: String) {
        when (notification) {
            "network_start" -> {
                if (networkStartListeners == null) networkStartListeners = arrayListOf()
                // The as cast throws ClassCastException for a listener of the wrong type.
                // Duplicates are not checked, so a listener subscribed twice gets start() twice.
                networkStartListeners?.add(listener as NetworkStartDelegate)
            }
            "activity_control" -> {
                if (activityListeners == null) activityListeners = arrayListOf()
                // removeIf needs API 24 (N). Older devices use the iterator loop below, which has
                // the same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                   activityListeners?.removeIf { it.get() == null }
                }else{
                    val iterator  = activityListeners?.iterator()
                    while(iterator?.hasNext() == true){
                        val ref  = iterator.next()
                        if(ref.get() == null) iterator.remove()
                    }

                }
                activityListeners?.add(WeakReference(listener as ActivityLifecycleListener))
            }
        }
    }

    fun unsubscribeNetworkListener(listener: NetworkStartDelegate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkStartListeners?.removeIf { it == listener }
        }else{
            val iterator  = networkStartListeners?.iterator()
            while(iterator?.hasNext() == true){
                val ref  = iterator.next()
                if(ref == listener) iterator.remove()
            }
        }
        // A list emptied here is reset to null, so the next subscription recreates it.
        if (networkStartListeners?.isEmpty() == true) networkStartListeners = null
    }

    // ActivityLifeCycle
    fun unsubscribeActivityListener(listener: NetworkStartDelegate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Matches on the referent of each weak reference. Cleared references are left in
            // place.
            activityListeners?.removeIf { it.get() == listener }
        }else{
            val iterator  = activityListeners?.iterator()
            while(iterator?.hasNext() == true){
                val ref  = iterator.next()
                if(ref.get() == listener) iterator.remove()
            }
        }

        if (activityListeners?.isEmpty() == true) activityListeners = null
    }

    fun dispatchResume(activity: Activity) {
        // get() returns null for a collected listener, and ?. skips it.
        activityListeners?.forEach { it.get()?.onResume(activity) }
    }

    fun dispatchPause(activity: Activity) {
        activityListeners?.forEach { it.get()?.onPause(activity) }
    }

    fun dispatchDestroy(activity: Activity) {
        activityListeners?.forEach { it.get()?.onDestroy(activity) }
    }

    // AdEventState
    fun addStateListener(stateListener: StateListener) {
        // Duplicates are allowed, and each removeStateListener call removes only one occurrence.
        if (stateListeners == null) stateListeners = arrayListOf()
        stateListeners?.add(stateListener)
    }

    fun removeStateListener(listener: StateListener) {
        // indexOf compares with equals. If the list is null, the elvis gives -1 and removal is
        // skipped. Unlike the other lists, this one is never reset to null.
        val index = stateListeners?.indexOf(listener) ?: -1
        if (index != -1) stateListeners?.removeAt(index)
    }

    fun notifyStateChanged(state: String) {
        // Listeners are called in subscription order, each with the same state string.
        stateListeners?.forEach { it.stateChanged(state) }
    }
}
