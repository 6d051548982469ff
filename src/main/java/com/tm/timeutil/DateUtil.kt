package com.tm.timeutil

import android.text.format.DateUtils
import com.tm.location.SystemInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Helper object to simplify common date/time tasks
 */
object DateUtil {

    /**
     * Returns the day of the year
     * @property time the timestamp to convert to a day of the year
     */
    @JvmStatic
    fun dayOfYear(time: Long): Int {
        // Calendar.getInstance() uses the device's default time zone, so the day of year follows
        // local time.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return calendar[Calendar.DAY_OF_YEAR]
    }

    /**
     * Returns the hour of the day in 24 hour time.
     * @property time the timestamp to convert to an hour of the day
     */
    @JvmStatic
    fun hourOfDay(time: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return calendar[Calendar.HOUR_OF_DAY]
    }

    /**
     * Calculates a timestamp representing the start of a day X number of days in the
     * past.
     * @property days number of days in the past, relative to now.
     * @return the timestamp representing the start of this day X days ago
     */
    @JvmStatic
    fun startOfDaysAgo(days: Int): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = SystemInfo.getCurrentTime()
        // Adding to DAY_OF_YEAR crosses year boundaries. days = 0 gives today, and a negative
        // value moves forward.
        cal.add(Calendar.DAY_OF_YEAR, -1 * days)
        cal.toStartOfDay()
        return cal.timeInMillis
    }

    /**
     * Returns the timestamp of the start of a day
     * @param timestamp timestamp in the required day
     * @return the timestamp representing the start of the day requested
     */
    @JvmStatic
    fun startOfDay(timestamp: Long): Long {
        // Shift into local wall-clock time, cut to a whole day, then shift back. At UTC+2 (offset
        // 7,200,000), 1,000,000 becomes 8,200,000 locally, 0 after truncation, and -7,200,000 as
        // the result. The offset used is the one at the given instant, not at midnight.
        val timezoneOffset = TimeZone.getDefault().getOffset(timestamp).toLong()
        val dayTimestamp = timestamp + timezoneOffset
        val dayStart = dayTimestamp - dayTimestamp % DateUtils.DAY_IN_MILLIS
        return dayStart - timezoneOffset
    }

    /**
     * Returns the timestamp of the end of a day
     * @param timestamp timestamp in the required day
     */
    @JvmStatic
    fun endOfDay(timestamp: Long): Long {
        // The last millisecond of the same day: start + 86,400,000 - 1.
        return startOfDay(timestamp) + DateUtils.DAY_IN_MILLIS - 1
    }

    /**
     * Sets a calendar to the start of the day in the current time zone.
     * @property cal the calendar to set to start of day
     */
    @JvmStatic
    fun setToStartOfDay(cal: Calendar): Calendar {
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal
    }

    /**
     * Sets a calendar to the end of the day in the current time zone.
     */
    @JvmStatic
    fun setToEndOfDay(cal: Calendar): Calendar {
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 59
        // 1000 - 1 = 999, the last millisecond of the second.
        cal[Calendar.MILLISECOND] = DateUtils.SECOND_IN_MILLIS.toInt() - 1
        return cal
    }

    /**
     * Extension to calendar to provide toStartOfDay as a method
     * Also included to explicitly make it more obvious what it is doing
     */
    fun Calendar.toStartOfDay(): Calendar = setToStartOfDay(this)

    /**
     * Formats a timestamp in a unique way
     */
    @JvmStatic
    fun formatTimestamp(date: Date?): String {
        return date?.let { describeTimestamp(it.time) } ?: "null" }

    /**
     * Returns a unique identifier for a timestamp
     * @property timestamp the timestamp to describe
     */
    @JvmStatic
    fun describeTimestamp(timestamp: Long): String {
        // The offset is in milliseconds at that instant. +2h gives "6ddd00"; a negative offset
        // prints as eight-digit two's-complement hex.
        val offset = TimeZone.getDefault().getOffset(timestamp)
        return "${java.lang.Long.toHexString(timestamp)}#${Integer.toHexString(offset)}"
    }

    /**
     * Formats a timestamp as a yyyy-MM-dd HH:mm:ss date time
     */
    @JvmStatic
    fun formatDateTime(timestamp: Long): String {
        // A new formatter on each call, since SimpleDateFormat instances are not thread-safe to
        // share. It uses the default locale and time zone.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(timestamp))
    }

    /**
     * Returns a timestamp truncated to the hour
     */
    @JvmStatic
    fun truncateToHour(timestamp: Long): Long {
        // Truncation is done on UTC milliseconds, e.g. 3,700,000 becomes 3,600,000. This matches
        // the local hour only for whole-hour offsets.
        return timestamp - timestamp % DateUtils.HOUR_IN_MILLIS
    }

    /**
     * Offsets a nanosecond value, converted to milliseconds, by the current time minus the stats time
     */
    @JvmStatic
    fun elapsedSinceBoot(timestamp: Long): Long {
        val bootTime = SystemInfo.getCurrentTime()
        val alarmTime = SystemInfo.elapsedRealtime()
        // The timestamp is in nanoseconds and divided by 1,000,000 to get milliseconds. With
        // 10,000, 4,000 and 2,000,000,000 the result is 6,000 + 2,000 = 8,000.
        return elapsedDelta(bootTime, alarmTime, timestamp)
    }

    /**
     * Returns the absolute value of bootTime - alarmTime + timestamp / 1,000,000
     */
    @JvmStatic
    fun elapsedDelta(bootTime: Long, alarmTime: Long, timestamp: Long) = Math.abs(bootTime - alarmTime + (timestamp / 1000000))
}
