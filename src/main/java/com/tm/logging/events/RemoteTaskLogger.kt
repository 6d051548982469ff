/*
 * Writes one JSON metadata entry for each remote task through the monitor, which registers this
 * object as a tag header.
 */
package com.tm.logging.events

import com.tm.json.JsonBuilder
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.ReportSource
import com.tm.v.remote.RemoteTaskId

object RemoteTaskLogger : ReportSource {

    init {
        // Registration runs once, the first time the object is accessed.
        NetPerformMonitor.getInstance().addTagHeader(this)
    }

    @JvmStatic
    fun logTask(taskId: RemoteTaskId, processed: Boolean) {
        // Each call writes one entry immediately under the "RemoteTaskLog" title.
        NetPerformMonitor.getInstance()
            .writeMetadata(getTitle(), buildEntry(taskId, processed).toString())
    }

    private fun buildEntry(taskId: RemoteTaskId, processed: Boolean): JsonBuilder {
        // Both task times use encoded longs, and the task source is written as its numeric id.
        return JsonBuilder().putJsonObject(
            "e",
            JsonBuilder()
                .putEncodedLong("ts", taskId.receivedTs)
                .putEncodedLong("tsLastProc", taskId.lastTimeProcessed)
                .putLong("maxAge", taskId.maxAgeSec)
                .putLong("id", taskId.taskId)
                .putBoolean("processed", processed)
                .putInt("source", taskId.source.id)
                .putString("campaignId", taskId.campaignIdShort)
        )
    }

    override fun getTitle(): String = "RemoteTaskLog"

    override fun getSender(): ReportSource.ReportPayload = ReportSource.ReportPayload(this::createBuilder)

    override fun getSummary(): String = "v{1}"

    /**
     * Returns null, so the payload's builder supplies no content.
     */
    private fun createBuilder(): StringBuilder? {
        return null
    }
}
