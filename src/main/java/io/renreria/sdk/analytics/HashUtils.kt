/*
 * Gives a 64-character hex text for any string; "%02x" pads each byte to two digits, and a
 * negative byte such as -1 prints as "ff".
 */
package io.renreria.sdk.analytics

import java.security.MessageDigest

object HashUtils {

    /**
     * The SHA-256 digest of the UTF-8 bytes of value, as lowercase hex.
     */
    fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
