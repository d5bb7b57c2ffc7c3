/*
 * Per-network log entry, handed out for loads and shows, closed with finish.
 */
package io.renreria.sdk.logs

class SessionLogItem(

) {
    fun finish(error: Error?) {

    }
}
