/*
 * Relays data activity from the LISTEN_DATA_ACTIVITY phone state flag to DataActivityListener
 * observers, tagged with the provider's subscription id; starting and stopping only toggle that
 * flag.
 */
package com.evrezo.observer

import android.telephony.PhoneStateListener
import com.lanberio.runtime.provider.TelephonyProvider

class DataActivityNotifier(telephonyManager: TelephonyProvider) : PhoneStateObservable<DataActivityListener>(telephonyManager) {

    override fun onDataActivity2(direction: Int) {
        // The base handler runs before observers are notified.
        super.onDataActivity2(direction)
        notifyDataActivity(direction)
    }

    override fun startObserving() {
        addEventFlag(PhoneStateListener.LISTEN_DATA_ACTIVITY)
    }

    override fun stopObserving() {
        removeEventFlag(PhoneStateListener.LISTEN_DATA_ACTIVITY)
    }

    private fun notifyDataActivity(direction: Int) {
        for (listener in listeners) {
            listener.onDataActivity(direction, telephonyManager.getSubscriptionId())
        }
    }
}
