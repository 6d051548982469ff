/*
 * Schedules and cancels PendingIntent alarms through AlarmManager, choosing the exact-alarm call
 * that the running SDK level supports. setExactAfter first cancels any pending alarm for the
 * intent. It then uses setExact on levels 19 to 22 or setExactAndAllowWhileIdle on 23 and above.
 * It falls back to a plain set when the level is below 19 or the exact call throws. Every delayed
 * alarm is RTC_WAKEUP at SystemInfo's current time plus the delay.
 */
package com.lanberio.runtime

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import com.tm.location.SystemInfo

/**
 * Concrete alarm scheduler backed by AlarmManager.
 */
class AlarmSchedulerImpl(private val context: Context) : com.lanberio.runtime.provider.AlarmScheduler {
    private val alarmManagerLazy = lazy {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
    private val alarmManager: AlarmManager?
        get() = alarmManagerLazy.value

    override fun cancelAlarm(pendingIntent: PendingIntent) {
        alarmManager?.cancel(pendingIntent)
    }

    override fun setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
        alarmManager?.set(type, triggerAtMillis, operation)
    }

    /**
     * Cancels any pending alarm for the intent and schedules it after the given delay,
     * using exact scheduling where the SDK level allows it.
     */
    override fun setExactAfter(pendingIntent: PendingIntent?, delayMillis: Long) {
        // A null intent skips the cancel but still goes on to the scheduling calls below.
        if (pendingIntent != null) {
            alarmManager?.cancel(pendingIntent)
        }

        val exactScheduled = try {
            val sdk = RuntimeHub.getSdkVersion()
            if (sdk in 19..22) {
                scheduleExact(pendingIntent, delayMillis)
                true
            } else if (sdk >= 23) {
                scheduleExactAllowWhileIdle(pendingIntent, delayMillis)
                true
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }

        // This is reached below SDK 19, or when an exact call threw and was caught above.
        if (!exactScheduled) {
            alarmManager?.set(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTime() + delayMillis, pendingIntent)
        }
    }

    // API 19..22
    private fun scheduleExact(pendingIntent: PendingIntent?, delayMillis: Long) {
        // For example, with a 60000 ms delay requested at time T, the alarm fires at wall-clock
        // time T + 60000.
        alarmManager?.setExact(
            AlarmManager.RTC_WAKEUP,
            SystemInfo.getCurrentTime() + delayMillis,
            pendingIntent
        )
    }

    // API 23+
    private fun scheduleExactAllowWhileIdle(pendingIntent: PendingIntent?, delayMillis: Long) {
        alarmManager?.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            SystemInfo.getCurrentTime() + delayMillis,
            pendingIntent
        )
    }
}
