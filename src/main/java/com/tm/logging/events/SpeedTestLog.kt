/*
 * Serialises a list of writable entries as a "SpeedTestLog" object that holds version 1 and the
 * entry array "e".
 */
package com.tm.logging.events

import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

class SpeedTestLog : JsonWritable {

    /**
     * The initial capacity is 1100 times 0.65, which is 715.
     */
    private val entries: MutableList<JsonWritable> = ArrayList((CAPACITY * 0.65).toInt())

    override fun writeJson(builder: JsonBuilder) {
        builder.putJsonObject(
            "SpeedTestLog",
            JsonBuilder().putInt("v", 1)
                .putArray("e", entries)
        )
    }

    fun hasEntries(): Boolean {
        return entries.isNotEmpty()
    }

    companion object {
        private const val CAPACITY = 1100
    }
}
