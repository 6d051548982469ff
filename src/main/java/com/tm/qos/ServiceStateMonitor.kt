/*
 * Watches cellular service-state transitions and turns them into FSL, LNS or FS tickets, written
 * as metadata under the title Ser. onServiceStateChanged compares each new state with
 * lastServiceState and either sends a ticket at once or schedules it ten seconds later.
 * lossTimestamp, set when service drops from in-service, controls whether a later recovery sends
 * FS. lastServiceState is seeded from stored prefs, and polling through the report sender re-runs
 * the same comparison against the provider's current state.
 */
package com.tm.qos

import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.tm.concurrent.TaskExecutor
import com.tm.json.JsonBuilder
import com.tm.location.SystemInfo
import com.tm.monitoring.EventLogger
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.ReportSource
import com.tm.prefs.AppPrefs
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.TelephonyProvider
import java.util.concurrent.TimeUnit

/**
 * Monitors service state changes and reports FSL/LNS/FS tickets under the "Ser"
 * report source.
 */
class ServiceStateMonitor : ReportSource {
    private val mediator: NetPerformMonitor
    private val telephonyManager: TelephonyProvider
    /**
     * Elapsed-realtime millis of the last drop from in-service; it stays 0 until such a drop is
     * seen.
     */
    private var lossTimestamp: Long
    /**
     * Last state acted on, as a ServiceState.STATE_* value, or -1 after a non-READY SIM; -1
     * matches no ticket branch, so the next event only records its state.
     */
    private var lastServiceState: Int

    constructor(tmCoreMediator: NetPerformMonitor) {
        lossTimestamp = 0
        telephonyManager = RuntimeHub.getNetworkProvider()
        mediator = tmCoreMediator
        lastServiceState = AppPrefs.getLastServiceState()
        // Seeds the comparison with the stored state, so a change that happened while the monitor
        // was not running is handled at once; for example, stored IN_SERVICE and current
        // OUT_OF_SERVICE sends FSL.
        updateIfChanged(lastServiceState)
        tmCoreMediator.addTagHeader(this)
    }

    private fun updateIfChanged(i: Int) {
        val serviceStateInfo = telephonyManager.getServiceState()
        if (i != serviceStateInfo.state) {
            onServiceStateChanged(serviceStateInfo.serviceState)
        }
    }

    companion object {
        /**
         * Types of tickets for this monitor.
         */
        enum class TicketType {
            FULL_SERVICE_LOSS("FSL"),
            LIMITED_NO_SERVICE("LNS"),
            FULL_SERVICE("FS");

            fun getTag(): String = tag

            private val tag: String

            private constructor(tag: String) {
                this.tag = tag
            }
        }
    }

    /**
     * Produces {tag: {dt: encoded time, ...environment}}; the environment is sampled when the
     * ticket is built, even if time was captured earlier.
     */
    private fun buildTicket(ticketType: TicketType,
                            time: Long): JsonBuilder {
        val json = JsonBuilder()
        val tag = ticketType.getTag()
        val descriptor = JsonBuilder()
                .putEncodedLong("dt", time)
        val env = EventLogger.getNetworkEnvironment(EventLogger.EnvironmentType.INIT, SystemInfo.getCurrentTime())
        return json.putJsonObject(tag, descriptor.putAll(env))
    }

    private fun sendTicket(ticketType: TicketType) {
        buildDump(buildTicket(ticketType, SystemInfo.getCurrentTime()))
    }

    private fun scheduleTicket(ticketType: TicketType) {
        val ts = SystemInfo.getCurrentTime()
        // The delayed task reuses ts from here, so dt marks the transition while the environment
        // is read ten seconds later.
        TaskExecutor.getInstance().schedule(10L, TimeUnit.SECONDS) {
            // Generate dump with requested timestamp
            buildDump(buildTicket(ticketType, ts))
        }
    }

    fun onServiceStateChanged(serviceState: ServiceState) {
        try {
            // Outside SIM state READY nothing is reported; only the internal state is reset
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                lastServiceState = -1
                return
            }

            // Service state received
            val serverState = serviceState.getState()
            // Only the first matching branch runs; unlisted pairs send nothing but still update
            // lastServiceState below.
            if (serverState == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState == ServiceState.STATE_IN_SERVICE) {
                // Transmit FULL service loss ticket immediately for this
                lossTimestamp = SystemInfo.elapsedRealtime()
                sendTicket(TicketType.FULL_SERVICE_LOSS)
            } else if (serverState == ServiceState.STATE_EMERGENCY_ONLY && lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                // Send limited service ticket after a delay
                scheduleTicket(TicketType.LIMITED_NO_SERVICE)
            } else if (serverState == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
                // Service loss following limited service - send immediately (no delay)
                sendTicket(TicketType.FULL_SERVICE_LOSS)
            } else if (serverState == ServiceState.STATE_EMERGENCY_ONLY && lastServiceState == ServiceState.STATE_IN_SERVICE) {
                // Send LNS ticket immediately
                sendTicket(TicketType.LIMITED_NO_SERVICE)
                // Set after sending, so a return to service within 15 s of this drop sends no FS;
                // a drop from OUT_OF_SERVICE leaves it unchanged.
                lossTimestamp = SystemInfo.elapsedRealtime()
            } else if (serverState == ServiceState.STATE_EMERGENCY_ONLY && lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
                // Consecutive LNS states (always send LNS immediately)
                sendTicket(TicketType.LIMITED_NO_SERVICE)
            } else if (serverState == ServiceState.STATE_OUT_OF_SERVICE && lastServiceState == ServiceState.STATE_OUT_OF_SERVICE) {
                // Consecutive FSL states (always send FSL immediately)
                sendTicket(TicketType.FULL_SERVICE_LOSS)
            } else if (serverState == ServiceState.STATE_IN_SERVICE) {
                // Recovery after 100000 ms with the loss at 90000 ms gives 10000, which is not
                // over 15000, so nothing is sent; recovery at 110000 ms schedules FS.
                if ((lastServiceState == ServiceState.STATE_OUT_OF_SERVICE || lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) && SystemInfo.elapsedRealtime() - lossTimestamp > 15000) {
                    // STATE_IN_SERVICE received after a loss => send delayed FS ticket and report the network
                    scheduleTicket(TicketType.FULL_SERVICE)
                    reportCurrentNetwork()
                }
            }

            // Update network state
            lastServiceState = serverState
        } catch (e: Exception) {
            // On an exception lastServiceState is not updated, so the next event is compared
            // against the older state.
            NetPerformMonitor.reportError(e)
        }
    }

    private fun reportCurrentNetwork() {
        val config = NetPerformMonitor.getFlagConfig()
        if (config != null && config.hasFsLossMode()) {
            mediator.requestLocationUpdate(config.getFsLossMode())
        }
    }

    private fun buildDump(json: JsonBuilder) {
        mediator.writeMetadata(getTitle(), json.toString())
    }

    private fun dumpState(m: ServiceStateMonitor): StringBuilder? {
        val info = m.telephonyManager.getServiceState()
        // Polling re-runs the change handling, and any ticket goes out through writeMetadata
        // rather than through the returned value, which is always null.
        m.onServiceStateChanged(info.serviceState)
        return null
    }

    override fun getSender(): ReportSource.ReportPayload = ReportSource.ReportPayload { dumpState(this) }

    override fun getTitle(): String = "Ser"

    override fun getSummary(): String = "v{2}"
}
