/*
 * Builds service-state records per subscription and pairs each with the cell identity last
 * reported by cell location callbacks for that subscription. Location callbacks fill a
 * per-subscription map. A state change creates a record holding the identity known at that moment.
 * Five seconds later a task looks the identity up again, puts it on the record and hands the
 * record to the shared buffer in ServiceStateTrace.
 */
package com.tm.p.servicestate

import com.tm.cell.CellData
import com.tm.cell.identity.CellIdentity2
import com.tm.concurrent.TaskExecutor
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.evrezo.observer.CellSignalListener
import com.tm.t.signal.SignalStrengthInfo
import com.tm.qos.ServiceStateInfo
import java.util.concurrent.TimeUnit

class CellServiceStateTrace : ServiceStateTrace(), CellSignalListener {
    /**
     * Latest cell identity per subscription id, overwritten by each location callback; an id not
     * seen yet reads as unknown.
     */
    private var cellIdentities: MutableMap<Int, CellIdentity2>

    init {
        cellIdentities = LinkedHashMap<Int, CellIdentity2>()
        val observer = NetPerformMonitor.getInstance().getMonitoringListeners()
        observer.addCellSignalListener(this)
        observer.addServiceStateListener(this)
    }

    @Override
    override fun onCellLocationChanged(roCellLocation: CellData, subId: Int) {
        cellIdentities[subId] = CellIdentity2.fromLocation(roCellLocation.location)
    }

    @Override
    override fun createRecord(serviceState: ServiceStateInfo, subId: Int): ServiceStateTrace.Record {
        val cellIdentity = getCellIdentity(subId)
        return ServiceStateTrace.Record(SystemInfo.getCurrentTime(), subId, serviceState, cellIdentity)
    }

    // Delayed so that a cell location reported shortly afterwards is attached to the record
    @Override
    override fun scheduleRecord(record: ServiceStateTrace.Record) {
        TaskExecutor.getInstance()
            .schedule(5, TimeUnit.SECONDS, Runnable { completeRecord(record) })
    }

    /**
     * Runs on the executor after the delay; addRecord then drops the record if an equal one for
     * the subscription is already buffered.
     */
    fun completeRecord(record: ServiceStateTrace.Record) {
        val cellIdentity = getCellIdentity(record.subscriptionId)
        if (cellIdentity != record.cellIdentity) {
            record.cellIdentity = cellIdentity
        }
        super.addRecord(record)
    }

    private fun getCellIdentity(subId: Int): CellIdentity2 {
        var cellIdentity = CellIdentity2.unknown()
        if (cellIdentities.containsKey(subId)) {
            cellIdentity = cellIdentities[subId]!!
        }
        return cellIdentity
    }

    @Override
    override fun onSignalStrengthChanged(roSignalStrength: SignalStrengthInfo, subId: Int) {
    }
}
