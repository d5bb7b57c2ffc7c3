/*
 * Gates the SDK's Android log calls behind a single flag shared by the d and e levels.
 */
package io.renreria.sdk

import android.util.Log

/** The SDK's log: silent until setEnabled(true), which BIDConfiguration.enableLogging leads to. */
object BIDLog {
    /**
     * setEnabled(false) silences both levels again after logging was turned on.
     */
    private var enabled = false

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        if (enabled) Log.e(tag, message)
    }
}
