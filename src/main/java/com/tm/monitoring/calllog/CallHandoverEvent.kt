/*
 * Captures one snapshot of the cell state during a call and writes it into a JsonBuilder. The
 * snapshot holds the timestamp, roaming flag, cell, signal, operator, network type and service
 * types. The secondary constructor derives operator, type code and services from the cell data.
 * Value equality over all seven fields lets CallSession.addHandover skip a snapshot it already
 * holds.
 */
package com.tm.monitoring.calllog

import com.tm.cell.CellData
import com.tm.cell.CellInfoWrapper
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.t.signal.SignalStrengthInfo
import com.tm.timeutil.DateUtil

class CallHandoverEvent(
    private val timestampMs: Long,
    private val roaming: Boolean,
    private val cellLocation: CellData?,
    private val signalStrength: SignalStrengthInfo?,
    private val networkOperator: String,
    private val cellNetworkType: Int,
    private val serviceTypes: Set<CellInfoWrapper.DataType>
) : JsonWritable {

    /**
     * With a null cellLocation, this falls back to an empty operator string, network type -1 and
     * no services, so writeJson then leaves out the st key.
     */
    constructor(
        timestampMs: Long,
        roaming: Boolean,
        cellLocation: CellData?,
        signalStrength: SignalStrengthInfo?
    ) : this(
        timestampMs,
        roaming,
        cellLocation,
        signalStrength,
        cellLocation?.operator?.mccMnc ?: "",
        cellLocation?.typeCode ?: -1,
        cellLocation?.services ?: emptySet()
    )

    override fun writeJson(message: JsonBuilder) {
        // The five values go under key i in this fixed order, joined with |, and the timestamp is
        // first passed through DateUtil.describeTimestamp.
        message.putJoined(
            "i",
            "|",
            listOf(
                DateUtil.describeTimestamp(timestampMs),
                networkOperator,
                roaming,
                cellLocation,
                cellNetworkType
            )
        )
        // The sigop value comes from the signal info's own operator, not from networkOperator,
        // which is taken from the cell.
        signalStrength?.let {
            message.putString("sigop", it.operatorInfo.mccMnc)
            message.putAll(it.toReportData())
        }
        // The st key is omitted for an empty set; two types are written as their two codes joined
        // by #.
        if (serviceTypes.isNotEmpty()) {
            message.putJoined("st", "#", serviceTypes.map { dataType -> dataType.code })
        }
    }

    /**
     * The timestamp takes part in equality, so two snapshots with identical cell state taken at
     * different times are both kept by addHandover.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallHandoverEvent) return false

        if (timestampMs != other.timestampMs) return false
        if (roaming != other.roaming) return false
        if (cellLocation != other.cellLocation) return false
        if (signalStrength != other.signalStrength) return false
        if (networkOperator != other.networkOperator) return false
        if (cellNetworkType != other.cellNetworkType) return false
        if (serviceTypes != other.serviceTypes) return false

        return true
    }

    /**
     * This combines the same seven fields as equals, so equal events always hash equal; a null
     * cell or signal contributes 0.
     */
    override fun hashCode(): Int {
        var result = timestampMs.hashCode()
        result = 31 * result + (if (roaming) 1 else 0)
        result = 31 * result + (cellLocation?.hashCode() ?: 0)
        result = 31 * result + (signalStrength?.hashCode() ?: 0)
        result = 31 * result + networkOperator.hashCode()
        result = 31 * result + cellNetworkType
        result = 31 * result + serviceTypes.hashCode()
        return result
    }

    override fun toString(): String {
        return "CallHandover(tsAbsoluteMs=$timestampMs, isRoaming=$roaming, cellLocation=$cellLocation, signalStrength=$signalStrength, networkOperator=$networkOperator, cellNetworkType=$cellNetworkType, serviceTypes=$serviceTypes)"
    }

}
