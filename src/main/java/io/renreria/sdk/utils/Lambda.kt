/*
 * Wraps a callback that fire() invokes with success; after cancel(), fire() does nothing.
 */
package io.renreria.sdk.utils

class Lambda(var lambda: ((Boolean, Error?) -> Unit)?) {
    fun fire() {
        lambda?.invoke(true, null)
    }

    fun cancel() {
        lambda = null
    }
}
