/*
 * Launches suspend blocks on the main dispatcher in one shared file-private scope, returning
 * without waiting.
 */
package io.renreria.sdk.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val mainScope = CoroutineScope(Dispatchers.Main)

fun dispatch_main(block: suspend () -> Unit) {
    mainScope.launch {
        block()
    }
}
