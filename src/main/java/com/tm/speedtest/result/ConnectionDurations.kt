/*
 * Records the start and stop timestamps of each phase of an HTTP speed test connection. Durations
 * are worked out only when read, as stop minus start, by the two getters and by writeJson.
 * writeJson nests the phase durations under a "delays" object in the caller's builder. The SSL
 * pair defaults to -1, unlike the other pairs, which default to 0. That default lets writeJson
 * leave out the SSL entry when the pair was never set.
 */
package com.tm.speedtest.result

import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

/**
 * Every field is a raw timestamp that callers set in start/stop pairs. A pair left at its 0
 * defaults yields a duration of 0. Durations come out in whatever unit the timestamps use.
 */
class ConnectionDurations(
		var startTestTs: Long = 0,
		var finishTestTs: Long = 0,
		var connectStartTs: Long = 0,
		var connectStopTs: Long = 0,
		var dnsLookupStartTs: Long = 0,
		var dnsLookupStopTs: Long = 0,
		var tcpHandshakeStartTs: Long = 0,
		var tcpHandshakeStopTs: Long = 0,
		var sendRequestStartTs: Long = 0,
		var sendRequestStopTs: Long = 0,
		var readResponseHeaderStartTs: Long = 0,
		var readResponseHeaderStopTs: Long = 0,
		var parseResponseHeaderStartTs: Long = 0,
		var parseResponseHeaderStopTs: Long = 0,
		var readContentStartTs: Long = 0,
		var readContentStopTs: Long = 0,
		var readStreamStartTs: Long = 0,
		var readStreamStopTs: Long = 0,
		var sslHandshakeStartTs: Long = -1,
		var sslHandshakeStopTs: Long = -1
) : JsonWritable {

    /**
     * For example, tcpHandshakeStartTs 1000 and tcpHandshakeStopTs 1045 give 45.
     */
    fun getTcpHandshakeDuration(): Long = elapsedBetween(tcpHandshakeStartTs, tcpHandshakeStopTs)
    /**
     * This is the same value that writeJson writes under "total".
     */
    fun getTotalDuration(): Long = elapsedBetween(startTestTs, finishTestTs)

    /**
     * Returns stop minus start with no ordering check or clamping. A pair with only its start set
     * gives a negative value, for example 0 - 1000 = -1000.
     */
    private fun elapsedBetween(start: Long, stop: Long) = (stop - start)

    override fun writeJson(message: JsonBuilder) {
        // The durations go into a separate builder that is later nested under "delays". The eight
        // phase entries and "total" are written every time, even when their timestamps were never
        // set.
        val delays = JsonBuilder()
                .putLong("connect", elapsedBetween(connectStartTs, connectStopTs))
                .putLong("dnsLookup", elapsedBetween(dnsLookupStartTs, dnsLookupStopTs))
                .putLong("tcpHandshake", elapsedBetween(tcpHandshakeStartTs, tcpHandshakeStopTs))
                .putLong("sendRequest", elapsedBetween(sendRequestStartTs, sendRequestStopTs))
                .putLong("readResponse", elapsedBetween(readResponseHeaderStartTs, readResponseHeaderStopTs))
                .putLong("parseResponse", elapsedBetween(parseResponseHeaderStartTs, parseResponseHeaderStopTs))
                .putLong("readContent", elapsedBetween(readContentStartTs, readContentStopTs))
                .putLong("readStream", elapsedBetween(readStreamStartTs, readStreamStopTs))
                .putLong("total", elapsedBetween(startTestTs, finishTestTs))

        // The SSL entry is added only when both timestamps are above 0. The -1 defaults, or a 0,
        // leave "sslHandshake" out of the output entirely.
        if (sslHandshakeStartTs > 0 && sslHandshakeStopTs > 0) {
            delays.putLong("sslHandshake", elapsedBetween(sslHandshakeStartTs, sslHandshakeStopTs))
        }

        // Adds the nested object to the builder passed in, so the caller decides where "delays"
        // ends up. ConnectionResult passes its JSON root.
        message.putJsonObject("delays", delays)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionDurations) return false

        val that = other
        // Compares all twenty raw timestamps, not the durations derived from them. Two objects
        // with equal durations but shifted timestamps are therefore not equal.
        return startTestTs == that.startTestTs &&
               finishTestTs == that.finishTestTs &&
               connectStartTs == that.connectStartTs &&
               connectStopTs == that.connectStopTs &&
               dnsLookupStartTs == that.dnsLookupStartTs &&
               dnsLookupStopTs == that.dnsLookupStopTs &&
               tcpHandshakeStartTs == that.tcpHandshakeStartTs &&
               tcpHandshakeStopTs == that.tcpHandshakeStopTs &&
               sendRequestStartTs == that.sendRequestStartTs &&
               sendRequestStopTs == that.sendRequestStopTs &&
               readResponseHeaderStartTs == that.readResponseHeaderStartTs &&
               readResponseHeaderStopTs == that.readResponseHeaderStopTs &&
               parseResponseHeaderStartTs == that.parseResponseHeaderStartTs &&
               parseResponseHeaderStopTs == that.parseResponseHeaderStopTs &&
               readContentStartTs == that.readContentStartTs &&
               readContentStopTs == that.readContentStopTs &&
               readStreamStartTs == that.readStreamStartTs &&
               readStreamStopTs == that.readStreamStopTs &&
               sslHandshakeStartTs == that.sslHandshakeStartTs &&
               sslHandshakeStopTs == that.sslHandshakeStopTs
    }

    override fun hashCode(): Int {
        // Each Long is mixed in through its own hashCode with the 31 * result + value pattern.
        // This uses the same fields as equals.
        var result = startTestTs.hashCode()
        result = 31 * result + finishTestTs.hashCode()
        result = 31 * result + connectStartTs.hashCode()
        result = 31 * result + connectStopTs.hashCode()
        result = 31 * result + dnsLookupStartTs.hashCode()
        result = 31 * result + dnsLookupStopTs.hashCode()
        result = 31 * result + tcpHandshakeStartTs.hashCode()
        result = 31 * result + tcpHandshakeStopTs.hashCode()
        result = 31 * result + sendRequestStartTs.hashCode()
        result = 31 * result + sendRequestStopTs.hashCode()
        result = 31 * result + readResponseHeaderStartTs.hashCode()
        result = 31 * result + readResponseHeaderStopTs.hashCode()
        result = 31 * result + parseResponseHeaderStartTs.hashCode()
        result = 31 * result + parseResponseHeaderStopTs.hashCode()
        result = 31 * result + readContentStartTs.hashCode()
        result = 31 * result + readContentStopTs.hashCode()
        result = 31 * result + readStreamStartTs.hashCode()
        result = 31 * result + readStreamStopTs.hashCode()
        result = 31 * result + sslHandshakeStartTs.hashCode()
        result = 31 * result + sslHandshakeStopTs.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints the raw timestamps rather than the durations.
        return "STHttpConnectionDurations(" +
                "startTestTs=$startTestTs, " +
                "finishTestTs=$finishTestTs, " +
                "connectStartTs=$connectStartTs, " +
                "connectStopTs=$connectStopTs, " +
                "dnsLookupStartTs=$dnsLookupStartTs, " +
                "dnsLookupStopTs=$dnsLookupStopTs, " +
                "tcpHandshakeStartTs=$tcpHandshakeStartTs, " +
                "tcpHandshakeStopTs=$tcpHandshakeStopTs, " +
                "sendRequestStartTs=$sendRequestStartTs, " +
                "sendRequestStopTs=$sendRequestStopTs, " +
                "readResponseHeaderStartTs=$readResponseHeaderStartTs, " +
                "readResponseHeaderStopTs=$readResponseHeaderStopTs, " +
                "parseResponseHeaderStartTs=$parseResponseHeaderStartTs, " +
                "parseResponseHeaderStopTs=$parseResponseHeaderStopTs, " +
                "readContentStartTs=$readContentStartTs, " +
                "readContentStopTs=$readContentStopTs, " +
                "readStreamStartTs=$readStreamStartTs, " +
                "readStreamStopTs=$readStreamStopTs, " +
                "sslHandshakeStartTs=$sslHandshakeStartTs, " +
                "sslHandshakeStopTs=$sslHandshakeStopTs)"
    }
}
