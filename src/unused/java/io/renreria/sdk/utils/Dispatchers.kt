/*
 * Exposes the IO and main coroutine dispatchers as properties, and runs a suspend block on the
 * main dispatcher in GlobalScope.
 */
package io.renreria.sdk.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

val ioDispatcher: CoroutineContext
    get() = Dispatchers.IO

val uiDispatcher: CoroutineContext
    get() = Dispatchers.Main

fun dispatch_main(block: suspend () -> Unit) {
    GlobalScope.launch(uiDispatcher) {
        block()
    }
}
