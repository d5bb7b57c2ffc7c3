/*
 * Declares a cacheable ad source that ShowSession shows, optionally reporting the outcome through
 * a completion.
 */
package io.renreria.sdk.mediation

import io.renreria.sdk.IFullscreenDelegate
import io.renreria.sdk.cache.Cacheable

internal interface Showable : Cacheable {
    fun shouldWaitForAdToAppear(): Boolean
    fun show(theDelegate: IFullscreenDelegate, shownAdContainer: ((Any?) -> Any?)?, completion: ((Boolean, Error?) -> Unit)?)
}
