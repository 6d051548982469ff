/*
 * Relays data connection state changes from the LISTEN_DATA_CONNECTION_STATE phone state flag to
 * DataConnectionListener observers; start and stop toggle only that flag.
 */
package com.evrezo.observer

import android.telephony.PhoneStateListener
import com.lanberio.runtime.provider.TelephonyProvider

open class DataConnectionNotifier(telephonyManager: TelephonyProvider) : PhoneStateObservable<DataConnectionListener>(telephonyManager) {

    /**
     * This override is public, so callers may feed a state and network type directly to all
     * observers.
     */
    public override fun onDataConnectionStateChanged3(state: Int, networkType: Int) {
        notifyDataConnection(state, networkType)
    }

    private fun notifyDataConnection(state: Int, networkType: Int) {
        for (listener in listeners) {
            listener.onDataConnectionChanged(state, networkType, telephonyManager.getSubscriptionId())
        }
    }

    override fun startObserving() {
        addEventFlag(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)
    }

    override fun stopObserving() {
        removeEventFlag(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)
    }
}
