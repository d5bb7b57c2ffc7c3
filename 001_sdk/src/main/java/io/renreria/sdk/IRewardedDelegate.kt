package io.renreria.sdk

interface IRewardedDelegate : IFullscreenDelegate {
    /**
     * The default body is empty, so implementers may skip this override.
     */
    fun didRewardUser() {

    }
}
