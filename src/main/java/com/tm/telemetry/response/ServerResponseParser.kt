/*
 * Turns a server reply string into a JSONObject and reads success, tasks and server time from it;
 * an empty or malformed reply becomes an empty object, which then fails isSuccessful.
 */
package com.tm.telemetry.response

import com.tm.v.remote.ConfigId
import com.tm.v.remote.RemoteTaskId
import com.tm.v.remote.TaskParser
import org.json.JSONException
import org.json.JSONObject

class ServerResponseParser {
    fun isSuccessful(ioException: String, serverResponse: JSONObject): Boolean =
        checkResult(ioException, getStatus(serverResponse), getLength(serverResponse))

    fun parseTasks(serverResponse: JSONObject): List<RemoteTaskId> =
        if (serverResponse.has("tasks")) TaskParser.parse(serverResponse) else emptyList()

    fun parseJson(serverResponse: String): JSONObject = (
            try {
                if (serverResponse.isNotEmpty()) {
                    JSONObject(serverResponse)
                } else {
                    JSONObject()
                }
            } catch (e: JSONException) {
                JSONObject()
            }
            )

    private fun getStatus(json: JSONObject): Int {
        return json.optInt("status", -1)
    }

    private fun getLength(json: JSONObject): Int {
        return json.optInt("length")
    }

    /**
     * Success needs status 200, an empty exception string and a positive length; a missing status
     * reads as -1 and a missing length as 0, so either fails.
     */
    fun checkResult(ioException: String, status: Int, length: Int): Boolean {
        return (status == 200 && ioException.isEmpty() && length > 0)
    }

    fun parseServerTime(serverResponse: JSONObject): Long =
        ConfigId.fromJson(serverResponse).configId

    companion object {
    }

}
