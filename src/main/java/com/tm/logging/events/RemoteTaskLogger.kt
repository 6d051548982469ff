package com.tm.logging.events

import com.tm.json.JsonBuilder
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.ReportSource
import com.tm.v.remote.RemoteTaskId

object RemoteTaskLogger : ReportSource {

    init {
        NetPerformMonitor.getInstance().addMessage(this)
    }

    @JvmStatic
    fun logTask(taskId: RemoteTaskId, processed: Boolean) {
        NetPerformMonitor.getInstance()
            .addMetadata(title, buildEntry(taskId, processed).toString())
    }

    private fun buildEntry(taskId: RemoteTaskId, processed: Boolean): JsonBuilder {
        return JsonBuilder().putJsonObject(
            "e",
            JsonBuilder()
                .putEncodedLong("ts", taskId.receivedTs)
                .putEncodedLong("tsLastProc", taskId.lastTimeProcessed)
                .putLong("maxAge", taskId.maxAgeSec)
                .putString("id", taskId.taskId)
                .putBoolean("processed", processed)
                .putString("source", taskId.source.key)
                .putString("campaignId", taskId.campaignIdShort)
        )
    }

    override val title: String
        get() = "RemoteTaskLog"

    override val sender: ReportSource.SendHandler
        get() = ReportSource.SendHandler(this::createBuilder)

    override val summary: String
        get() = "v{1}"

    private fun createBuilder(): StringBuilder? {
        return null
    }
}
