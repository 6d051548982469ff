/*
 * Pairs an event type with an optional Bundle and exposes the type's integer key, which is 0 for
 * TIME_EVENT and 1 for REDIALING_EVENT.
 */
package com.tm.monitoring

import android.os.Bundle

class TmEvent constructor(
    val eventType: EventType,
    val bundle: Bundle? = null
) {

    companion object {}

    enum class EventType private constructor(val key: Int) {

        TIME_EVENT(0),
        REDIALING_EVENT(1);
    }

    val typeKey: Int
        get() = eventType.key

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TmEvent) return false

        if (eventType != other.eventType) return false
        // Bundle does not override equals, so two events match only when they hold the same Bundle
        // instance or both hold none.
        return bundle == other.bundle
    }

    override fun hashCode(): Int {
        var result = eventType.hashCode()
        result = 31 * result + (bundle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TMEvent(eventType=" + eventType + ", bundle=" + bundle + ")"
    }
}
