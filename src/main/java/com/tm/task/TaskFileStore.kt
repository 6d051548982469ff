/*
 * Downloads a task's raw bytes from the configured tasks URL plus its id and ".task".
 */
package com.tm.task

import com.tm.config.CoreConfig
import com.tm.consent.DataCodec

class TaskFileStore(private val config: CoreConfig) : TaskRepository{
    override fun loadTaskFile(taskId: Long): ByteArray{
        return DataCodec.downloadBytes("${config.tasksUrl}$taskId.task")
    }
}
