package com.lanberio.runtime.provider

import android.app.PendingIntent

/**
 * Interface for scheduling alarms.
 * Abstracts AlarmManager.
 */
interface AlarmScheduler {
    fun setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent)
    fun setRepeatingAlarm(operation: PendingIntent?, intervalMillis: Long)
    fun cancelAlarm(operation: PendingIntent)
}
