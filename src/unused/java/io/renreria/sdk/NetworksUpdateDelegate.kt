/*
 * Callback contract that hands a Networks value to implementers through update.
 */
package io.renreria.sdk

import io.renreria.sdk.mediation.Networks

interface NetworksUpdateDelegate {
    fun update(nt: Networks)
}
