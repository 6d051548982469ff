/*
 * Identifies a remote task by taskId alone, while also carrying its age limit, source and
 * timestamps. Only positive ids count as valid.
 */
package com.tm.v.remote

import com.tm.location.SystemInfo
import kotlin.math.min

/**
 * receivedTs is taken at construction time; lastTimeProcessed is the only mutable property.
 */
data class RemoteTaskId @JvmOverloads constructor(
    val taskId: Long = -1,
    val maxAgeSec: Long = 30,
    var lastTimeProcessed: Long = 0L,
    val source: RemoteTaskSource = RemoteTaskSource.UNKNOWN,
    val receivedTs: Long = SystemInfo.getCurrentTime(),
    val campaignId: String = ""
) {
    /**
     * Checks the correctness of the object.
     */
    val isValid: Boolean
        get() = taskId > 0

    /**
     * Returns shorten campaign Id, at most 64 characters long.
     */
    val campaignIdShort: String
        get() = campaignId.substring(0, min(64, campaignId.length))

    /**
     * Only taskId is compared, so two ids with different sources or timestamps are equal; hashCode
     * matches.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is RemoteTaskId -> false
            taskId != other.taskId -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return taskId.hashCode()
    }

    companion object
}
