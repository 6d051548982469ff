/*
 * Describes one IMS registration state change: event type, timestamp, transport type and optional
 * reason, written as JSON. Each of the three secondary constructors stamps the current time from
 * SystemInfo and fills in whatever the matching callback supplies. A missing transport type is
 * stored as -1, and a missing reason as null.
 */
package com.tm.monitoring.events.ims

import android.telephony.ims.ImsReasonInfo
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.location.SystemInfo

class ImsRegistrationEvent(
    private val eventType: ImsRegistrationEventType,
    private val ts: Long,
    private val imsTransportType: Int,
    private val imsReasonInfo: ImsReasonInfo?
) : JsonWritable {
    /**
     * With a null reason, writeJson emits only ts, type and transportType.
     */
    constructor(eventType: ImsRegistrationEventType, imsTransportType: Int) :
            this(eventType, SystemInfo.getCurrentTime(), imsTransportType, null)

    /**
     * No transport type is known here, so -1 is stored and later written as transportType.
     */
    constructor(eventType: ImsRegistrationEventType, imsReasonInfo: ImsReasonInfo) :
            this(eventType, SystemInfo.getCurrentTime(), -1, imsReasonInfo)

    constructor(eventType: ImsRegistrationEventType, imsTransportType: Int, imsReasonInfo: ImsReasonInfo) :
            this(eventType, SystemInfo.getCurrentTime(), imsTransportType, imsReasonInfo)

    override fun writeJson(message: JsonBuilder) {

        message.putEncodedLong("ts", ts)
            .putInt("type", eventType.code)
            .putInt("transportType", imsTransportType)
        // The reason fields are appended only when a reason exists; for example, ON_UNREGISTERED
        // writes ts, type 2, transportType -1, code, extraCode and extraMsg.
        if (imsReasonInfo != null) {
            message.putInt("code", imsReasonInfo.code)
                .putInt("extraCode", imsReasonInfo.extraCode)
                .putString("extraMsg", imsReasonInfo.extraMessage)
        }
    }

    /**
     * All four fields take part, including ts, so events of the same type recorded at different
     * times stay distinct in the callback list.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImsRegistrationEvent) return false

        if (eventType != other.eventType) return false
        if (ts != other.ts) return false
        if (imsTransportType != other.imsTransportType) return false
        if (imsReasonInfo != other.imsReasonInfo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventType.hashCode()
        result = 31 * result + ts.hashCode()
        result = 31 * result + imsTransportType
        result = 31 * result + (imsReasonInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ImsRegistrationEvent(eventType=$eventType, ts=$ts, imsTransportType=$imsTransportType, imsReasonInfo=$imsReasonInfo)"
    }


    /**
     * Each code is the number writeJson puts under type, so changing one changes the serialized
     * output for that event.
     */
    enum class ImsRegistrationEventType(val code: Int) {
        ON_REGISTERED(0), ON_REGISTERING(1), ON_UNREGISTERED(2), ON_TECHNOLOGY_CHANGE_FAILED(3)
    }

}
