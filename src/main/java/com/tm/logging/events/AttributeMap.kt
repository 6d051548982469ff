/*
 * Base for events that store typed attributes in a private map under string keys.
 */
package com.tm.logging.events

open class AttributeMap {
    private val values: MutableMap<String, Any> = mutableMapOf()

    protected fun put(key: String, value: Any) {
        values[key] = value
    }

    protected operator fun <T> get(key: String, default: T): T {
        val value = values[key]
        // A missing key returns the default, and the stored value is cast unchecked to T.
        return (value ?: default) as T
    }
}
