/*
 * Captures one telephony display-info reading as a timestamp plus network type and overriding
 * network type, and writes it as JSON with the timestamp encoded. Both types default to -1 when
 * the class is constructed directly, and the factory copies them from the platform object.
 * Equality and hashing use all three fields together, so two readings with the same types but
 * different times are unequal.
 */
package com.tm.qos

import android.telephony.TelephonyDisplayInfo
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.location.SystemInfo

/**
 * Snapshot of the telephony display info: timestamp, network type and overriding
 * network type.
 */
class DisplayInfoSnapshot(private val ts: Long = SystemInfo.getCurrentTime(), private val networkType: Int = -1, private val overridingNetworkType: Int = -1) : JsonWritable {
    override fun writeJson(message: JsonBuilder) {
        // Write storage
        message.putEncodedLong("ts", ts)
                .putInt("networkType", networkType)
                .putInt("overridingNetworkType", overridingNetworkType)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DisplayInfoSnapshot) return false

        if (ts != other.ts) return false
        if (networkType != other.networkType) return false
        if (overridingNetworkType != other.overridingNetworkType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ts.hashCode()
        result = 31 * result + networkType.hashCode()
        result = 31 * result + overridingNetworkType.hashCode()
        return result
    }

    override fun toString(): String {
        return "NPTelephonyDisplayInfo(ts=$ts, networkType=$networkType, overridingNetworkType=$overridingNetworkType)"
    }

    companion object {
        /** Builds a snapshot stamped with the current time. */
        fun fromDisplayInfo(displayInfo: TelephonyDisplayInfo): DisplayInfoSnapshot {
            // No time is passed here, so the ts default reads the current time at this call.
            return DisplayInfoSnapshot(networkType = displayInfo.networkType, overridingNetworkType = displayInfo.overrideNetworkType)
        }
    }
}
