/*
 * Shared fields of analytics events; subclasses override toMap, which otherwise returns a new
 * empty map.
 */
package io.renreria.sdk.analytics

/**
 * Base of the analytics events: the name of the action and the time since the start of its
 * session, in seconds.
 */
open class BaseEvent {
    var actionName: String? = null
    var sessionTime: Double = 0.0

    open fun toMap(): MutableMap<String, Any?> = mutableMapOf()
}
