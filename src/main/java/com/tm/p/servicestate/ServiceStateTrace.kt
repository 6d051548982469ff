/*
 * Collects service-state records per subscription, drops near-duplicates, raises service tickets
 * and ships the buffered records every four minutes and whenever a report is sent. Listener
 * callbacks reach onServiceStateChanged, where a subclass builds the record and decides when to
 * pass it to addRecord. Accepted records join the buffer and update the per-subscription last
 * state and outage start used by ServiceStateTickets. flushRecords empties the buffer into
 * metadata and the traffic database.
 */
package com.tm.p.servicestate

import android.os.Build
import android.telephony.ServiceState
import com.tm.cell.identity.CellIdentity2
import com.tm.concurrent.TaskExecutor
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.ReportSource
import com.evrezo.observer.ServiceStateListener
import com.tm.qos.ServiceStateInfo
import com.lanberio.runtime.RuntimeHub
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.math.abs

abstract class ServiceStateTrace : ServiceStateListener, ReportSource, ReportSource.ReportPayload {
    open class BaseRecord(
        open val ts: Long,
        open val subscriptionId: Int,
        val serviceStateInt: Int,
        val mcc: Int,
        val mnc: Int,
        val networkType: Int
    )

    /**
     * writeJson emits ts, ss, ci and subId; the base fields mcc, mnc and network type are taken
     * from the cell identity passed at construction.
     */
    data class Record(
        override val ts: Long,
        override val subscriptionId: Int,
        val serviceState: ServiceStateInfo,
        var cellIdentity: CellIdentity2
    ) : BaseRecord(
        ts,
        subscriptionId,
        serviceState.state,
        cellIdentity.mcc,
        cellIdentity.mnc,
        cellIdentity.networkType.typeInt
    ), JsonWritable {
        @Override
        override fun writeJson(builder: JsonBuilder) {
            builder.putEncodedLong("ts", ts)
                .putObject("ss", serviceState)
                .putObject("ci", cellIdentity)
                .putInt("subId", subscriptionId)
        }

    }


    /**
     * Buffer of records accepted since the last flush; isNewRecord only compares against this
     * buffer, so a repeat after a flush is accepted again.
     */
    private val records: MutableList<Record> = ArrayList()
    private val tickets: ServiceStateTickets = ServiceStateTickets()
    private val serviceStates: MutableMap<Int, ServiceStateInfo> = LinkedHashMap()
    /**
     * Elapsed-realtime moment each subscription last left in-service, read when service comes
     * back.
     */
    private val changeTimes: MutableMap<Int, Long> = LinkedHashMap()

    init {
        NetPerformMonitor.getInstance().addTagHeader(this)
        TaskExecutor.getInstance()
            .scheduleRepeating(4, TimeUnit.MINUTES) { this.flushRecords() }
    }


    override fun onServiceStateChanged(serviceState: ServiceStateInfo, subId: Int) {
        scheduleRecord(createRecord(serviceState, subId))
    }

    abstract fun scheduleRecord(record: Record)

    abstract fun createRecord(serviceState: ServiceStateInfo, subId: Int): Record


    fun addRecord(record: Record) {
        if (isNewRecord(record)) {
            records.add(record)
            processRecord(record)
        }
    }

    // A record is a duplicate when an equal one for the same subscription lies within two minutes
    fun isNewRecord(record: Record): Boolean {
        if (records.isEmpty()) return true
        for (existing in records) {
            if (existing.subscriptionId != record.subscriptionId) continue
            if (!isSameServiceState(existing.serviceState, record.serviceState)) continue
            if (!isSameCell(existing.cellIdentity, record.cellIdentity)) continue
            if (abs(existing.ts - record.ts) > 2 *
                60000
            ) continue
            return false
        }
        return true
    }

    fun isSameServiceState(serviceState1: ServiceStateInfo, serviceState2: ServiceStateInfo): Boolean {
        return (serviceState1.state == serviceState2.state
                && serviceState1.hasServiceState() == serviceState2.hasServiceState()
                && serviceState1.operatorNumeric == serviceState2.operatorNumeric
                && serviceState1.operatorName == serviceState2.operatorName
                && serviceState1.isManualSelection == serviceState2.isManualSelection
                && serviceState1.isRoaming == serviceState2.isRoaming
                && serviceState1.networkType == serviceState2.networkType)
    }

    fun isSameCell(cellIdentity1: CellIdentity2, cellIdentity2: CellIdentity2): Boolean {
        return Objects.equals(cellIdentity1, cellIdentity2)
    }

    private fun processRecord(record: Record) {
        // The previous state and change time must be read before storing and updating, so the
        // ticket compares the old state with the new one and measures from the earlier departure.
        val lastServiceState: ServiceStateInfo = getServiceState(record.subscriptionId)
        storeServiceState(record)
        val lastChangeTime = getLastChangeTime(record.subscriptionId)
        updateChangeTime(record.subscriptionId, record.serviceState.state, lastServiceState.state)
        tickets.onServiceStateChanged(record.ts, record.subscriptionId, record.serviceState, lastServiceState, lastChangeTime)
    }

    fun getServiceState(subId: Int): ServiceStateInfo {
        // With no earlier record the default state counts as the last one, so the first record's
        // ticket type depends on that default.
        return if (serviceStates.containsKey(subId)) serviceStates[subId]!! else ServiceStateInfo.createDefault()
    }

    private fun storeServiceState(record: Record) {
        serviceStates[record.subscriptionId] = record.serviceState
    }

    fun getLastChangeTime(subId: Int): Long {
        return if (changeTimes.containsKey(subId)) {
            changeTimes[subId]!!
        } else SystemInfo.elapsedRealtime()
    }

    // Remembers when a subscription left full service
    fun updateChangeTime(subId: Int, newState: Int, lastState: Int) {
        // Only leaving in-service sets the time; emergency-only to out-of-service keeps the
        // earlier value, so the outage is measured from the first loss.
        if (newState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_IN_SERVICE) {
            changeTimes.put(subId, SystemInfo.elapsedRealtime())
        } else if (newState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_IN_SERVICE) {
            changeTimes.put(subId, SystemInfo.elapsedRealtime())
        }
    }

    private fun flushRecords() {
        if (records.isNotEmpty()) {
            // Copying then clearing leaves the buffer empty for new records while the batch is
            // sent.
            val list: ArrayList<Record> = ArrayList(records)
            records.clear()
            sendRecords(list)
            sendToCollector(list)
        }
    }

    private fun sendRecords(list: ArrayList<Record>) {
        val message: JsonBuilder = buildMessage(list)
        NetPerformMonitor.getInstance().writeMetadata(title, message.toString())
    }

    private fun buildMessage(list: ArrayList<Record>): JsonBuilder {
        return JsonBuilder()
            .putNestedArray("records", "record", list)
    }

    private fun sendToCollector(list: ArrayList<Record>) {
        val database = NetPerformMonitor.getTrafficDatabase()
        if (database != null) {
            // Older stored states are pruned before the batch is saved; with no database the batch
            // only goes to metadata.
            database.deleteOldNetworkServiceStates(40)
            database.saveNetworkServiceStates(list)
        }
    }

    fun updateFromRuntime() {
        val network = RuntimeHub.getDataNetwork()
        // With several SIMs both the voice and the data subscription are recorded; otherwise only
        // the data network's.
        if (network.isMultiSim()) {
            val voiceNetwork = RuntimeHub.getVoiceNetwork()
            onServiceStateChanged(voiceNetwork.getServiceState(), voiceNetwork.getSubscriptionId())
            val simNetwork = RuntimeHub.getDataNetwork()
            onServiceStateChanged(simNetwork.getServiceState(), simNetwork.getSubscriptionId())
        } else {
            onServiceStateChanged(network.getServiceState(), network.getSubscriptionId())
        }
    }

    override fun getSender(): ReportSource.ReportPayload {
        return this
    }

    override fun onSend(): java.lang.StringBuilder? {
        // The message is built from a copy before flushing, so the returned text holds the same
        // records flushRecords writes and saves. The runtime states recorded afterwards start the
        // next buffer, either at once or after the delay a subclass uses.
        val message: JsonBuilder = buildMessage(ArrayList(records))
        flushRecords()
        updateFromRuntime()
        return StringBuilder(message.toString())
    }

    fun clearRecords() {
        records.clear()
    }

    override fun getTitle(): String {
        return "ServiceStateTrace"
    }


    override fun getSummary(): String {
        return "v{1}"
    }

    companion object {
        @JvmStatic
        fun create(): ServiceStateTrace {
            // Android 11 (R) and newer read the cell from the service state's registration
            // entries; older versions use cell location callbacks.
            return if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R) {
                RegistrationServiceStateTrace()
            } else CellServiceStateTrace()
        }
    }
}
