/*
 * Collects the outcome of one HTTP probe connection: status, sizes, host and port, raw address,
 * error, response headers, a HeaderSnapshot and a ConnectionDurations. toJson builds one JSON
 * string from these parts. The root starts with "v" and holds a "values" object, an "error" object
 * when there was an error, the "delays" written by the durations, and the entries of the
 * snapshot's report. Every field is mutable and has a default, so a result can be filled in step
 * by step.
 */
package com.tm.speedtest.result

import com.tm.json.JsonBuilder
import com.tm.net.probe.HeaderSnapshot
import com.tm.net.probe.ResponseBody
import java.net.InetAddress

/**
 * Numeric values that are not known yet default to -1. errorCode 0 means no error, because toJson
 * adds the error object only when the code is above 0.
 */
class ConnectionResult(
        var httpCode: Int = -1,
        var contentLength: Int = -1,
        var headerLength: Int = -1,
        var byteCount: Int = -1,
        var errorCode: Int = 0,
        var addressLength: Int = 0,
        var addressIdx: Int = 0,
        var errorMessage: String = "",
        var host: String = "",
        var addressRaw: ByteArray = ByteArray(0),
        var responseHeaders: ResponseBody = ResponseBody(),
        var connectionLogger: HeaderSnapshot = HeaderSnapshot(),
        var durations: ConnectionDurations = ConnectionDurations(),
        var port: Int = -1
) {

    /**
     * toInt keeps only the low 32 bits of the Long duration.
     */
    fun getTcpDuration(): Int = durations.getTcpHandshakeDuration().toInt()

    fun getTotalDuration(): Int = durations.getTotalDuration().toInt()

    fun toJson(): String {
        val root = JsonBuilder().putInt("v", 3)
        // The "contentLength" key is read from responseHeaders, not from this class's
        // contentLength field.
        val values = JsonBuilder()
                .putInt("httpStatusCode", httpCode)
                .putInt("contentLength", responseHeaders.getContentLength())
                .putString("contentType", responseHeaders.getContentType())
                .putInt("headerLength", headerLength)
                .putInt("bytCount", byteCount)
                .putInt("addressLength", addressLength)
                .putInt("addressIdx", addressIdx)
                .putString("host", host)
                .putInt("port", port)

        // InetAddress.getByAddress accepts only 4 or 16 bytes and throws otherwise. With the
        // default empty array, or any other length, the "addressRaw" key is simply left out.
        try {
            values.putString("addressRaw", InetAddress.getByAddress(addressRaw).hostAddress)
        } catch (e: Exception) {
            // ignore invalid/missing raw address
        }

        root.putJsonObject("values", values)

        // Any code above 0 adds the error object. Curly braces are removed from the message before
        // it is written.
        if (errorCode > 0) {
            root.putJsonObject("error", JsonBuilder()
                    .putInt("code", errorCode)
                    .putString("msg", errorMessage.replace("{", "").replace("}", "")))
        }

        // Adds the "delays" object straight onto the root.
        durations.writeJson(root)

        val report = connectionLogger.toReport()
        // The snapshot's report entries are added to the root rather than nested under their own
        // key.
        root.putAll(report)

        return root.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionResult) return false

        val that = other
        // addressRaw is compared with contentEquals because == on arrays compares identity, not
        // contents. The nested objects are compared with their own equals.
        return httpCode == that.httpCode &&
               contentLength == that.contentLength &&
               headerLength == that.headerLength &&
               byteCount == that.byteCount &&
               errorCode == that.errorCode &&
               addressLength == that.addressLength &&
               addressIdx == that.addressIdx &&
               errorMessage == that.errorMessage &&
               host == that.host &&
               addressRaw.contentEquals(that.addressRaw) &&
               responseHeaders == that.responseHeaders &&
               connectionLogger == that.connectionLogger &&
               durations == that.durations &&
               port == that.port
    }

    override fun hashCode(): Int {
        var result = httpCode.hashCode()
        result = 31 * result + contentLength.hashCode()
        result = 31 * result + headerLength.hashCode()
        result = 31 * result + byteCount.hashCode()
        result = 31 * result + errorCode.hashCode()
        result = 31 * result + addressLength.hashCode()
        result = 31 * result + addressIdx.hashCode()
        result = 31 * result + errorMessage.hashCode()
        result = 31 * result + host.hashCode()
        // contentHashCode matches the contentEquals used in equals, so equal byte contents give
        // equal hashes.
        result = 31 * result + addressRaw.contentHashCode()
        result = 31 * result + responseHeaders.hashCode()
        result = 31 * result + connectionLogger.hashCode()
        result = 31 * result + durations.hashCode()
        result = 31 * result + port.hashCode()
        return result
    }

    override fun toString(): String {
        return "STHttpConnectionResult(" +
                "httpCode=$httpCode, " +
                "contentLength=$contentLength, " +
                "headerLength=$headerLength, " +
                "byteCount=$byteCount, " +
                "errorCode=$errorCode, " +
                "addressLength=$addressLength, " +
                "addressIdx=$addressIdx, " +
                "errorMessage=$errorMessage, " +
                "host=$host, " +
                "addressRaw=${addressRaw.contentToString()}, " +
                "responseHeaders=$responseHeaders, " +
                "connectionLogger=$connectionLogger, " +
                "durations=$durations, " +
                "port=$port)"
    }
}
