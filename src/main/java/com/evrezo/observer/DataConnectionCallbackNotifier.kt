/*
 * Relays data connection state and network type from a TelephonyCallback to DataConnectionListener
 * observers, registering the single callback instance on start and removing it on stop.
 */
package com.evrezo.observer

import android.telephony.TelephonyCallback
import com.lanberio.runtime.provider.TelephonyProvider

open class DataConnectionCallbackNotifier(telephonyManager: TelephonyProvider) : PhoneStateObservable<DataConnectionListener>(telephonyManager) {
    private val callback = DataConnectionCallback()

    override fun startObserving() {
        telephonyManager.registerCallback(callback)
    }

    override fun stopObserving() {
        telephonyManager.unregisterCallback(callback)
    }

    /**
     * This method is public and is also reached from the callback; the subscription id is read
     * from the provider at dispatch time, not when the event was raised.
     */
    fun notifyDataConnection(state: Int, networkType: Int) {
        for (listener in listeners) {
            listener.onDataConnectionChanged(state, networkType, telephonyManager.getSubscriptionId())
        }
    }

    inner class DataConnectionCallback : TelephonyCallback(), TelephonyCallback.DataConnectionStateListener {
        override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
            notifyDataConnection(state, networkType)
        }
    }
}
