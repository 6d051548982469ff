package com.tm.v.remote

import org.json.JSONObject

/**
 * Reads the remote task identifiers from the "tasks" array of a server response.
 */
object TaskParser {
    @JvmStatic
    fun parse(serverResponse: JSONObject): List<RemoteTaskId> {
        val tasks = serverResponse.optJSONArray("tasks") ?: return emptyList()
        val remoteTaskIds = ArrayList<RemoteTaskId>()
        for (i in 0 until tasks.length()) {
            val task = tasks.optJSONObject(i) ?: continue
            val remoteTaskId = RemoteTaskId(
                taskId = task.optLong("id", -1),
                maxAgeSec = task.optLong("maxAge", 30),
                source = RemoteTaskSource.LANDING_ZONE,
                campaignId = task.optString("campaignId", "")
            )
            if (remoteTaskId.isValid) {
                remoteTaskIds.add(remoteTaskId)
            }
        }
        return remoteTaskIds
    }
}
