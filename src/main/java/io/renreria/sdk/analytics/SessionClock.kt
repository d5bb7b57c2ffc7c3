/*
 * Reads the system wall clock, which jumps if the device time is changed.
 */
package io.renreria.sdk.analytics

/**
 * Wall-clock time in milliseconds for the analytics sessions.
 */
internal object SessionClock {
    fun now(): Long = System.currentTimeMillis()
}
