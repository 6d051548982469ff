/*
 * Builds service-state records whose cell identity comes straight from the service state's network
 * registration entries. Since no location listener or delay is needed, each record goes to the
 * buffer at once.
 */
package com.tm.p.servicestate

import com.tm.cell.identity.CellIdentity2
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.qos.ServiceStateInfo

class RegistrationServiceStateTrace : ServiceStateTrace() {
    init {
        val observer = NetPerformMonitor.getInstance().getMonitoringListeners()
        observer.addServiceStateListener(this)
    }

    // Takes the cell identity of the last registered network
    @Override
    override fun createRecord(serviceState: ServiceStateInfo, subId: Int): ServiceStateTrace.Record {
        // Stays unknown when no registration entry is registered.
        var cellIdentity = CellIdentity2.unknown()

        for (info in serviceState.getServiceState().getNetworkRegistrationInfoList()) {
            if (info.isRegistered) {
                cellIdentity = CellIdentity2.fromIdentity(info.cellIdentity)
            }
        }

        return ServiceStateTrace.Record(SystemInfo.getCurrentTime(), subId, serviceState, cellIdentity)
    }

    @Override
    override fun scheduleRecord(record: ServiceStateTrace.Record) {
        super.addRecord(record)
    }
}
