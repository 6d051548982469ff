package com.evrezo.observer

import com.tm.monitoring.NetPerformMonitor
import com.tm.qos.ServiceStateInfo
import com.tm.roaming.RoamingDetector.RoamingState

/**
 * Notifies [RoamingStateListener]s when the roaming state changes; the state is checked
 * again on every service state change.
 */
class RoamingStateObservable : ListenerObservable<RoamingStateListener>(), ServiceStateListener {
    private var lastState = RoamingState.UNKNOWN

    override fun onServiceStateChanged(serviceState: ServiceStateInfo, subscriptionId: Int) {
        val state = NetPerformMonitor.getInstance().roamingDetector.roamingState
        if (state != lastState) {
            lastState = state
            for (listener in getListeners()) {
                listener.onStateChanged(state)
            }
        }
    }

    override fun startObserving() {
        NetPerformMonitor.getInstance().monitoringListeners.addServiceStateListener(this)
    }

    override fun stopObserving() {
        NetPerformMonitor.getInstance().monitoringListeners.removeServiceStateListener(this)
    }
}
