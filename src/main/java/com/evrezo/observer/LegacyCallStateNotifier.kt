/*
 * Flag-based counterpart of the callback call state notifier: it relays call state, with the
 * possibly null phone number, and call disconnect causes to CallStateListener observers. Starting
 * always subscribes to call state. Disconnect cause flags are added only on Android R or later
 * when the provider holds carrier privileges.
 */
package com.evrezo.observer

import android.os.Build
import android.telephony.PhoneStateListener
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.TelephonyProvider

class LegacyCallStateNotifier(telephonyManager: TelephonyProvider) : PhoneStateObservable<CallStateListener>(telephonyManager) {

    public override fun onCallStateChanged2(state: Int, phoneNumber: String?) {
        notifyListeners(state, phoneNumber)
    }

    private fun notifyListeners(state: Int, phoneNumber: String?) {
        for (listener in listeners) {
            listener.onMessage(state, phoneNumber, telephonyManager.getSubscriptionId())
        }
    }

    public override fun onCallDisconnectCauseChanged2(disconnectCause: Int, preciseDisconnectCause: Int) {
        for (listener in listeners) {
            listener.onStateChanged(disconnectCause, preciseDisconnectCause, telephonyManager.getSubscriptionId())
        }
    }

    override fun startObserving() {
        addEventFlag(PhoneStateListener.LISTEN_CALL_STATE)
        // Both disconnect cause flags are added together; on older SDKs or without privileges no
        // disconnect causes are requested.
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R && telephonyManager.hasCarrierPrivileges()) {
            addEventFlag(PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES)
            addEventFlag(PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES)
        }
    }

    override fun stopObserving() {
        removeEventFlag(PhoneStateListener.LISTEN_CALL_STATE)
        // The same condition is evaluated again to decide which flags to remove.
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R && telephonyManager.hasCarrierPrivileges()) {
            removeEventFlag(PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES)
            removeEventFlag(PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES)
        }
    }
}
