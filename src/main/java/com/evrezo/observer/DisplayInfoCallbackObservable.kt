/*
 * Fans out display info updates from the TelephonyCallback API to registered DisplayInfoListener
 * objects. The first addListener in ListenerObservable calls startObserving, which registers the
 * single inner callback with the telephony provider, but only when the phone state provider is
 * enabled or carrier privileges are held. Each callback event is turned into a snapshot and
 * passed, with the provider's current subscription id, to a copy of the listener list.
 */
package com.evrezo.observer

import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.monitoring.NetPerformMonitor
import com.tm.qos.DisplayInfoSnapshot

class DisplayInfoCallbackObservable(val telephonyManager: TelephonyProvider) :
    ListenerObservable<DisplayInfoListener>() {

    /**
     * One instance is kept for the observable's lifetime, so the same object is passed to
     * registerCallback and to unregisterCallback.
     */
    private val callback = DisplayInfoCallback()

    fun notifyDisplayInfoChanged(displayInfo: TelephonyDisplayInfo) {
        // The snapshot is built once per event and the same instance goes to every listener.
        // getListeners returns a copy, so a listener that removes itself during the loop does not
        // disturb it.
        val snapshot = DisplayInfoSnapshot.fromDisplayInfo(displayInfo)
        getListeners().forEach { listener ->
            listener.onDisplayInfoChanged(snapshot, telephonyManager.getSubscriptionId())
        }
    }

    override fun startObserving() {
        if ((NetPerformMonitor.getPhoneStateProvider().isEnabled() || telephonyManager.hasCarrierPrivileges())) {
            telephonyManager.registerCallback(callback)
        }
    }

    override fun stopObserving() {
        // Runs without the guard used in startObserving, so it is called even when registration
        // was skipped.
        telephonyManager.unregisterCallback(callback)
    }

    /**
     * It is inner so that each event can be handed to the enclosing observable's
     * notifyDisplayInfoChanged.
     */
    inner class DisplayInfoCallback : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
        override fun onDisplayInfoChanged(displayInfo: TelephonyDisplayInfo) {
            this@DisplayInfoCallbackObservable.notifyDisplayInfoChanged(displayInfo)
        }
    }
}
