package com.evrezo.observer

import android.os.Build
import android.telephony.CellLocation
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.cell.CellData
import com.tm.location.NetworkUtils
import com.tm.monitoring.NetPerformMonitor

/**
 * Android 12+ counterpart of [CellLocationNotifier], based on [TelephonyCallback].
 */
@RequiresApi(Build.VERSION_CODES.S)
class CellLocationObserverApi31(val telephonyManager: TelephonyProvider) :
    ListenerObservable<CellLocationListener>(), StateListener {

    private val callback = CellLocationCallback()

    override fun startObserving() {
        if (NetPerformMonitor.getPhoneStateProvider().canListenCellLocation()) {
            telephonyManager.registerCallback(callback)
        } else {
            NetPerformMonitor.getInstance().monitoringListeners.addStateListener(this)
        }
    }

    override fun stopObserving() {
        telephonyManager.unregisterCallback(callback)
        NetPerformMonitor.getInstance().monitoringListeners.removeStateListener(this)
    }

    private fun notifyCellLocation(cellData: CellData) {
        for (listener in getListeners()) {
            listener.onCellLocationChanged(cellData, telephonyManager.getSubscriptionId())
        }
    }

    override fun onForeground() {
        NetPerformMonitor.getInstance().monitoringListeners.removeStateListener(this)
        startObserving()
    }

    override fun onBackground() {
    }

    inner class CellLocationCallback : TelephonyCallback(), TelephonyCallback.CellLocationListener {
        override fun onCellLocationChanged(location: CellLocation) {
            notifyCellLocation(CellData.fromLocation(location, NetworkUtils.buildNetworkInfo(telephonyManager)))
        }
    }
}
