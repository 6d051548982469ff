package com.tm.task

/**
 * Source of the remote task files, by task id.
 */
interface TaskRepository {
    fun loadTaskFile(taskId: Long): ByteArray?
}
