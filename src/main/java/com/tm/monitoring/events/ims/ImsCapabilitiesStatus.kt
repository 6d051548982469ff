/*
 * A timestamped snapshot of IMS MMTEL capabilities. It writes the encoded ts and the capabilities'
 * toString text under caps.
 */
package com.tm.monitoring.events.ims

import android.telephony.ims.feature.MmTelFeature
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

class ImsCapabilitiesStatus(private val ts: Long, private val capabilities: MmTelFeature.MmTelCapabilities) :
    JsonWritable {
    override fun writeJson(message: JsonBuilder) {
        message.putEncodedLong("ts", ts)
            .putString("caps", capabilities.toString())
    }

    /**
     * Comparing both ts and capabilities is what lets ImsCapabilitiesCollector skip a repeated
     * update; hashCode combines the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImsCapabilitiesStatus) return false

        if (ts != other.ts) return false
        if (capabilities != other.capabilities) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ts.hashCode()
        result = 31 * result + capabilities.hashCode()
        return result
    }

    override fun toString(): String {
        return "ImsCapabilitiesStatus(ts=$ts, capabilities=$capabilities)"
    }

}
