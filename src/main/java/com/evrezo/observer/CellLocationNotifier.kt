/*
 * Delivers cell location updates for one subscription to CellLocationListener observers. It uses
 * the LISTEN_CELL_LOCATION phone state flag when possible. When the provider cannot listen to cell
 * location, it falls back to the monitor's StateListener registration, whose foreground callback
 * retries the flag route.
 */
package com.evrezo.observer

import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.cell.CellData
import com.tm.location.NetworkUtils
import com.tm.monitoring.NetPerformMonitor

class CellLocationNotifier(telephonyManager: TelephonyProvider) : PhoneStateObservable<CellLocationListener>(telephonyManager), StateListener {

    override fun onCellLocationChanged2(location: CellLocation?) {
        // A null location is handed to CellData.fromLocation as is, together with network info
        // from the same provider.
        val cellData = CellData.fromLocation(location, NetworkUtils.buildNetworkInfo(telephonyManager))
        notifyCellLocation(cellData)
    }

    override fun startObserving() {
        updateEventMask()
    }

    private fun updateEventMask() {
        if (NetPerformMonitor.getPhoneStateProvider().canListenCellLocation()) {
            addEventFlag(PhoneStateListener.LISTEN_CELL_LOCATION)
        } else {
            NetPerformMonitor.getInstance().monitoringListeners.addStateListener(this)
        }
    }

    override fun stopObserving() {
        removeEventFlag(PhoneStateListener.LISTEN_CELL_LOCATION)
        NetPerformMonitor.getInstance().monitoringListeners.removeStateListener(this)
    }

    private fun notifyCellLocation(cellData: CellData) {
        for (listener in listeners) {
            listener.onCellLocationChanged(cellData, telephonyManager.getSubscriptionId())
        }
    }

    override fun onForeground() {
        // The state listener is removed before the re-check, so it stays registered only if the
        // check fails again; on success the flag replaces it.
        NetPerformMonitor.getInstance().monitoringListeners.removeStateListener(this)
        updateEventMask()
    }

    override fun onBackground() {
    }
}
