/*
 * Forwards call state and call disconnect events from TelephonyCallback registrations to
 * CallStateListener observers, tagging each with the provider's subscription id. startObserving
 * decides which of the two callbacks to register, and stopObserving unregisters both.
 */
package com.evrezo.observer

import android.telephony.TelephonyCallback
import android.telephony.ims.ImsReasonInfo
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.monitoring.NetPerformMonitor

class CallStateNotifier(telephonyManager: TelephonyProvider) : PhoneStateObservable<CallStateListener>(telephonyManager) {
    private val callStateCallback = CallStateCallback()
    private val disconnectCallback = CallDisconnectCallback()

    override fun startObserving() {
        // The call state callback is registered only when the phone state provider reports that it
        // can listen to call state; otherwise no onMessage calls arrive.
        if (NetPerformMonitor.getPhoneStateProvider().canListenCallState()) {
            telephonyManager.registerCallback(callStateCallback)
        }
        // Disconnect causes need carrier privileges; without them only call state is observed.
        if (telephonyManager.hasCarrierPrivileges()) {
            telephonyManager.registerCallback(disconnectCallback)
        }
    }

    override fun stopObserving() {
        // Both callbacks are unregistered without a check, which covers whichever ones start
        // registered.
        telephonyManager.unregisterCallback(callStateCallback)
        telephonyManager.unregisterCallback(disconnectCallback)
    }

    inner class CallStateCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            for (listener in listeners) {
                // This callback delivers no phone number, so an empty string is passed in its
                // place.
                listener.onMessage(state, "", telephonyManager.getSubscriptionId())
            }
        }
    }

    inner class CallDisconnectCallback : TelephonyCallback(), TelephonyCallback.CallDisconnectCauseListener,
        TelephonyCallback.ImsCallDisconnectCauseListener {
        override fun onCallDisconnectCauseChanged(disconnectCause: Int, preciseDisconnectCause: Int) {
            for (listener in listeners) {
                listener.onStateChanged(disconnectCause, preciseDisconnectCause, telephonyManager.getSubscriptionId())
            }
        }

        override fun onImsCallDisconnectCauseChanged(imsReason: ImsReasonInfo) {
            for (listener in listeners) {
                listener.onReason(imsReason, telephonyManager.getSubscriptionId())
            }
        }
    }
}
