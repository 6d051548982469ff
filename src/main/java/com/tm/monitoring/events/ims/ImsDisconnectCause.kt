/*
 * Records an IMS disconnect reason for one subscription along with its timestamp. Serialization
 * flattens the ImsReasonInfo into separate code, extraCode and extraMsg keys next to ts and subId.
 */
package com.tm.monitoring.events.ims

import android.telephony.ims.ImsReasonInfo
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

class ImsDisconnectCause(private val ts: Long, private val imsReasonInfo: ImsReasonInfo, private val subscriptionId: Int) :
    JsonWritable {
    override fun writeJson(message: JsonBuilder) {
        message.putEncodedLong("ts", ts)
            .putInt("subId", subscriptionId)
            .putInt("code", imsReasonInfo.code)
            .putInt("extraCode", imsReasonInfo.extraCode)
            .putString("extraMsg", imsReasonInfo.extraMessage)
    }

    /**
     * Equality and hashCode cover all three fields and compare imsReasonInfo through its own
     * equals and hashCode, so distinct reason objects match only as far as that class defines.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImsDisconnectCause) return false

        if (ts != other.ts) return false
        if (imsReasonInfo != other.imsReasonInfo) return false
        if (subscriptionId != other.subscriptionId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ts.hashCode()
        result = 31 * result + imsReasonInfo.hashCode()
        // The subscription id is added unchanged as the last term of the 31-multiplier chain.
        result = 31 * result + subscriptionId
        return result
    }

    override fun toString(): String {
        return "ImsDisconnectCause(ts=$ts, imsReasonInfo=$imsReasonInfo, subscriptionId=$subscriptionId)"
    }


}
