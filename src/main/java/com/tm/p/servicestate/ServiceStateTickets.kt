/*
 * Turns changes between out-of-service, emergency-only and in-service states into small tickets
 * and writes each one as metadata right away. ServiceStateTrace calls onServiceStateChanged with
 * the previous state, the current state and the time the subscription last left full service.
 * fromStates picks the ticket type and shouldReport filters it. buildTicket then nests the
 * timestamp, subscription id and a network environment snapshot under the type's tag.
 */
package com.tm.p.servicestate

import android.telephony.ServiceState
import com.tm.json.JsonBuilder
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.EventLogger
import com.tm.monitoring.ReportSource
import com.tm.qos.ServiceStateInfo

class ServiceStateTickets : ReportSource {
    enum class TicketType(val tag: String) {
        FULL_SERVICE_LOSS("FSL"),
        LIMITED_NO_SERVICE("LNS"),
        FULL_SERVICE("FS"),
        UNKNOWN("UNKNOWN");

        companion object TicketTypeFactory {
            /**
             * Example: in service then out of service gives FSL, and out of service then in
             * service gives FS. In service twice, or any pair with a state not listed such as
             * power off, gives UNKNOWN, which is never reported.
             */
            fun fromStates(lastState: Int, currentState: Int): TicketType {
                return when {
                    currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_IN_SERVICE -> FULL_SERVICE_LOSS

                    currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_EMERGENCY_ONLY -> FULL_SERVICE_LOSS
                    currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_OUT_OF_SERVICE -> FULL_SERVICE_LOSS

                    currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_OUT_OF_SERVICE -> LIMITED_NO_SERVICE
                    currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_IN_SERVICE -> LIMITED_NO_SERVICE
                    currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_EMERGENCY_ONLY -> LIMITED_NO_SERVICE

                    currentState == ServiceState.STATE_IN_SERVICE && (lastState == ServiceState.STATE_OUT_OF_SERVICE || lastState == ServiceState.STATE_EMERGENCY_ONLY) -> FULL_SERVICE
                    else -> UNKNOWN
                }
            }
        }
    }

    init {
        NetPerformMonitor.getInstance().addTagHeader(this)
    }

    fun onServiceStateChanged(
        timestamp: Long,
        subId: Int,
        currentServiceState: ServiceStateInfo,
        lastKnownServiceState: ServiceStateInfo,
        lastChangeTime: Long
    ) {
        val ticketType: TicketType =
            TicketType.fromStates(lastKnownServiceState.state, currentServiceState.state)
        if (shouldReport(ticketType, lastChangeTime)) {
            val ticket = buildTicket(ticketType, subId, timestamp)
            sendTicket(ticket)
        }
    }

    // A regained service is only reported when the outage lasted at least 15 seconds
    fun shouldReport(ticketType: TicketType, lastChangeTime: Long): Boolean {
        return if (ticketType === TicketType.FULL_SERVICE) {
            val nowServiceC: Long = SystemInfo.elapsedRealtime()
            val diff: Long = nowServiceC - lastChangeTime

            return diff >= 15_000
        } else {
            ticketType !== TicketType.UNKNOWN
        }
    }

    private fun buildTicket(ticketType: TicketType, subId: Int, timestamp: Long): JsonBuilder {
        val ticket: JsonBuilder = JsonBuilder()
        val tag: String = ticketType.tag

        val header = JsonBuilder()
            .putEncodedLong("dt", timestamp)
            .putInt("subId", subId)
        val environment = EventLogger.getNetworkEnvironment(
            EventLogger.EnvironmentType.INIT,
            SystemInfo.getCurrentTime()
        )
        // Shape: one key, the type's tag, holding dt, subId and the environment fields.
        return ticket.putJsonObject(
            tag,
            header.putAll(environment)
        )
    }

    private fun sendTicket(ticket: JsonBuilder) {
        NetPerformMonitor.getInstance().writeMetadata(title, ticket.toString())
    }

    private fun emptyBuilder(): StringBuilder? {
        return null
    }

    override fun getTitle(): String {
        return "ServiceStateTickets"
    }

    override fun getSummary(): String {
        return "v{1}"
    }

    /**
     * Tickets are written as they happen, so the payload handed to the report contributes nothing.
     */
    override fun getSender(): ReportSource.ReportPayload {
        return object : ReportSource.ReportPayload {
            override fun onSend(): StringBuilder? {
                return emptyBuilder()
            }
        }
    }
}
