/*
 * Implemented by objects that Waterfall notifies after a rebuild changes its uid.
 */
package io.renreria.sdk.mediation

interface WaterfallUpdateDelegate {
    fun update(wf: Waterfall)
}
