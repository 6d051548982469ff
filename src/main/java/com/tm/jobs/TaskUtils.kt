package com.tm.jobs

import com.tm.task.config.TaskConfig

/**
 * Utility object for task-related operations.
 * It provides a method to determine if a task is active at a given time.
 */
object TaskUtils {

    /**
     * Determines whether a task is active at the given time.
     *
     * @param task The TaskConfig instance to check.
     * @param time The current time in milliseconds.
     * @return True if the task is not null, started before or exactly at 'time',
     *         and ends at or after 'time'; false otherwise.
     */
    @JvmStatic
    fun isTaskActive(task: TaskConfig?, time: Long): Boolean {
        // Both bounds are inclusive: with startTime 100 and endTime 200 the task is active at 100
        // and at 200. A null task is never active.
        return task != null && task.startTime <= time && task.endTime >= time
    }
}
