package com.tm.task.config

/**
 * When and how often an event task runs: the hour-of-day window, the number of events
 * needed before it runs, how often it recurs and repeats, and the call limits for redials.
 */
data class TaskRule(
    val startHour: Int,
    val endHour: Int,
    val recurrence: Int,
    val repeatSeconds: Int,
    val requiredEventCount: Int,
    val delayMinutes: Int,
    val minCallDurationSec: Int,
    val maxCallDurationSec: Int,
    val maxCallTimespan: Int,
    val type: String
) {
    /** The key of the event that triggers the task. */
    fun getEventId(): String = type
}
