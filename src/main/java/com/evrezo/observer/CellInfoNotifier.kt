/*
 * Turns signal strength and cell location events for one subscription into CellInfoWrapper
 * snapshots and fans them out to CellSignalListener observers. startObserving registers this
 * object with the monitor's signal and cell location listeners, and events for any other
 * subscription are dropped. On multi-SIM devices each event triggers a fresh read of the
 * registered cells, with one wrapper per cell. On single-SIM devices one wrapper is built from the
 * event plus cached or current data. dispatchCellInfo then routes each wrapper by its source.
 */
package com.evrezo.observer

import android.os.Build
import android.telephony.CellInfo
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.cell.CellData
import com.tm.cell.CellInfoWrapper
import com.tm.cell.CellInfoWrapper.CellInfoSource
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.t.signal.SignalStrengthHolder
import com.tm.t.signal.SignalStrengthInfo
import com.tm.timeutil.DateUtil

/**
 * Publishes per-subscription cell info (signal + location) snapshots to [CellSignalListener]s.
 */
class CellInfoNotifier(val telephonyManager: TelephonyProvider) : ListenerObservable<CellSignalListener>(), SignalStrengthListener, CellLocationListener {
    /**
     * Used only on single-SIM devices; it accumulates the latest signal strength and registered
     * cells so that getCurrent can combine them.
     */
    private val cellInfoCache = SignalStrengthHolder()

    private fun notifyWithCurrentCells(source: CellInfoSource) {
        notifyCellInfos(source, telephonyManager.getRegisteredCellInfo())
    }

    /**
     * Constructs [CellInfoWrapper] payloads out of provider-supplied cells and dispatches them downstream. */
    private fun notifyCellInfos(source: CellInfoSource, cellInfo: List<CellInfo>) {
        // The current time is the fallback. On JELLY_BEAN_MR1 and above it is replaced for each
        // cell by that cell's own timestamp converted through DateUtil.elapsedSinceBoot. An empty
        // cell list dispatches nothing.
        var timeStamp = SystemInfo.getCurrentTime()
        for (cell in cellInfo.iterator()) {
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                timeStamp = DateUtil.elapsedSinceBoot(cell.getTimeStamp())
            }
            dispatchCellInfo(CellInfoWrapper(timeStamp, cell, source))
        }
    }

    override fun onSignalStrength(roSignalStrength: SignalStrengthInfo, subscriptionId: Int) {
        if (telephonyManager.getSubscriptionId() != subscriptionId) {
            return
        }
        if (telephonyManager.isMultiSim()) {
            notifyWithCurrentCells(CellInfoSource.SIGNAL_STRENGTH)
        } else {
            // The signal is stored before the cell list, so getCurrent reflects both parts of this
            // event.
            cellInfoCache.handleCellInfo(roSignalStrength)
            cellInfoCache.onCellInfosChanged(telephonyManager.getRegisteredCellInfo())
            dispatchCellInfo(CellInfoWrapper(SystemInfo.getCurrentTime(), cellInfoCache.getCurrent(), NetPerformMonitor.getCellData(telephonyManager), CellInfoSource.SIGNAL_STRENGTH))
        }
    }

    override fun onCellLocationChanged(roCellLocation: CellData, subscriptionId: Int) {
        if (telephonyManager.getSubscriptionId() != subscriptionId) {
            return
        }
        if (telephonyManager.isMultiSim()) {
            notifyWithCurrentCells(CellInfoSource.CELL_LOCATION)
        } else {
            // A location event carries no signal reading, so the current signal strength is paired
            // with the new location.
            dispatchCellInfo(CellInfoWrapper(SystemInfo.getCurrentTime(), SignalStrengthInfo.fromCurrent(), roCellLocation, CellInfoSource.CELL_LOCATION))
        }
    }

    override fun startObserving() {
        NetPerformMonitor.getInstance().monitoringListeners.addSignalStrengthListener(this)
        NetPerformMonitor.getInstance().monitoringListeners.addCellLocationListener(this)
    }

    override fun stopObserving() {
        NetPerformMonitor.getInstance().monitoringListeners.removeSignalStrengthListener(this)
        NetPerformMonitor.getInstance().monitoringListeners.removeCellLocationListener(this)
    }

    private fun dispatchCellInfo(cellInfo: CellInfoWrapper) {
        for (listener in listeners) {
            // Each wrapper is routed by its source: a SIGNAL_STRENGTH wrapper reaches only
            // onSignalStrengthChanged, and a CELL_LOCATION one reaches only onCellLocationChanged.
            if (cellInfo.hasSource(CellInfoSource.SIGNAL_STRENGTH)) {
                val signal = cellInfo.roSignalStrength
                listener.onSignalStrengthChanged(signal, telephonyManager.getSubscriptionId())
            }
            if (cellInfo.hasSource(CellInfoSource.CELL_LOCATION)) {
                val location = cellInfo.roCellLocation
                listener.onCellLocationChanged(location, telephonyManager.getSubscriptionId())
            }
        }
    }
}
