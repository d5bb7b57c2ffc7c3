/*
 * One shared instance hands out DeviceInfo objects, which read the system resources' display size
 * on every call instead of storing it.
 */
package io.renreria.sdk.bid.prebid.rendering.sdk

import android.content.res.Resources

class RenderingSdk private constructor() {

    fun deviceInfo(): DeviceInfo = DeviceInfo()

    /**
     * The screen size in pixels, read when asked.
     */
    class DeviceInfo {
        fun width(): Int = Resources.getSystem().displayMetrics.widthPixels
        fun height(): Int = Resources.getSystem().displayMetrics.heightPixels
    }

    companion object {
        private val instance = RenderingSdk()

        fun instance(): RenderingSdk = instance
    }
}
