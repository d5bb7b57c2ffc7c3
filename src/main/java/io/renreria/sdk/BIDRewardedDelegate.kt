/*
 * Adds a reward callback to the fullscreen show callbacks.
 */
package io.renreria.sdk

interface BIDRewardedDelegate : BIDFullscreenDelegate {
    /**
     * The default body is empty, so implementers may skip this override.
     */
    fun didRewardUser() {

    }
}
