package io.renreria.sdk

/**
 * The receiver is ignored. The call returns a new Error carrying only the given message.
 */
fun Error.constructor(nserror: String): Error = Error(nserror)
