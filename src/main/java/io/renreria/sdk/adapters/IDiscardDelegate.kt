/*
 * Declares one callback that asks an implementer to discard a target later.
 */
package io.renreria.sdk.adapters

interface IDiscardDelegate {
    fun discardDelayed(target: Any)
}
