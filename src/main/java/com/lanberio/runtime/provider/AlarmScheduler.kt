/*
 * Declares alarm operations keyed by PendingIntent; setAlarm takes an absolute trigger time, while
 * setExactAfter takes a relative delay.
 */
package com.lanberio.runtime.provider

import android.app.PendingIntent

/**
 * Interface for scheduling alarms.
 * Abstracts AlarmManager.
 */
interface AlarmScheduler {
    fun setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent)
    fun setExactAfter(operation: PendingIntent?, delayMillis: Long)
    fun cancelAlarm(operation: PendingIntent)
}
