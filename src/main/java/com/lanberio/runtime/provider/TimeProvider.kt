/*
 * Declares wall-clock, nanosecond, uptime and elapsed-realtime readings, plus the current Date.
 */
package com.lanberio.runtime.provider

import java.util.Date

interface TimeProvider {
    fun getCurrentTime(): Long
    fun nanoTime(): Long
    fun uptimeMillis(): Long
    fun elapsedRealtime(): Long
    fun currentDate(): Date
}
