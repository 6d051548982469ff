/*
 * Models one API log event whose fields live in an inherited key/value map under "event.*" keys.
 * The constructor fills the map, and each property reads its value back with a fallback default.
 * writeJson emits the fields in a fixed order. The nested enum converts between event types and
 * their lowercase string keys.
 */
package com.tm.logging.events

import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

class ApiEvent(type: EventType, timestamp: Long, category: String, message: String, duration: Long) :
    AttributeMap(), JsonWritable {

    val category: String
        get() = get("event.category", "")
    /**
     * The type is stored as its key string, so it is rebuilt on every read, and any unrecognised
     * key becomes UNSPECIFIED.
     */
    val type: EventType
        get() = EventType.fromKey(get("event.type", ""))
    val message: String
        get() = get("event.message", "")
    val timestamp: Long
        get() = get("event.timestamp", -1)
    val duration: Long
        get() = get("event.duration", 0)

    init {
        put("event.type", type.key)
        put("event.timestamp", timestamp)
        put("event.category", category)
        put("event.message", message)
        put("event.duration", duration)
    }

    /**
     * The timestamp uses the builder's encoded-long form, while the duration is written as a plain
     * long.
     */
    override fun writeJson(builder: JsonBuilder) {
        builder.putEncodedLong("event.timestamp", timestamp)
            .putString("event.category", category)
            .putString("event.type", type.toString())
            .putString("event.message", message)
            .putLong("event.duration", duration)
    }

    enum class EventType(val key: String) {
        UNSPECIFIED("unspecified"),
        API_CALL("api");

        override fun toString(): String {
            return key
        }

        companion object {
            /**
             * Matching ignores case, so "API" returns API_CALL; an empty or unknown string returns
             * UNSPECIFIED.
             */
            fun fromKey(str: String): EventType {
                for (value in values()) {
                    if (value.key.equals(str, ignoreCase = true)) {
                        return value
                    }
                }
                return UNSPECIFIED
            }
        }
    }

    companion object
}
