/*
 * Serializes one ServiceTracer event as JSON: type code, encoded timestamp, elapsed realtime and
 * uptime, plus the extra text only when it is not blank, so "xtr" is otherwise absent.
 */
package com.tm.service

import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

class TraceEvent(
    private val eventType: ServiceTracer.EventType,
    private val timestamp: Long,
    private val realTime: Long,
    private val upTime: Long,
    private val extra: String
) : JsonWritable {
    override fun writeJson(target: JsonBuilder) {
        target.putInt("t", eventType.code)
            .putEncodedLong("ts", timestamp)
            .putLong("rt", realTime)
            .putLong("ut", upTime)

        if (!extra.isBlank()) {
            target.putString("xtr", extra)
        }
    }
}
