package com.tm.timeutil

import com.tm.location.SystemInfo
import com.tm.timeutil.DateUtil.toStartOfDay
import java.util.Calendar

/**
 * A span of time between a start and an end timestamp
 */
data class TimeSpan(
    val start: Long,
    val end: Long
) {
    companion object {
        /**
         * Returns a time span for a number of days in the past, starting from the start of the first day,
         * and ending at the last millisecond of the last day.
         * @param days the number of days to report forwards from, relative to now
         */
        @JvmStatic
        fun lastDays(days: Int): TimeSpan {
            // The end is today's last millisecond and the start is midnight `days` ago. So days =
            // 7 covers eight calendar days, including today.
            val cal = Calendar.getInstance().apply {
                timeInMillis = SystemInfo.getCurrentTime()
                toStartOfDay()
            }

            val start = DateUtil.startOfDaysAgo(days)
            val end = DateUtil.setToEndOfDay(cal).timeInMillis
            return TimeSpan(start, end)
        }
    }
}
