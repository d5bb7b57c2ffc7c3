/*
 * Plain mutable holder for one row's body, event and group.
 */
package io.renreria.sdk.analytics.db

data class LogModel(
    var body: String,
    var event: String,
    var group: String
)
