/*
 * Forwards registration failures and precise data connection changes from the PhoneStateListener
 * base to TelephonyEventListener objects. Both event flags are added when the first listener
 * arrives, but only on SDK R or later and with carrier privileges. Otherwise no events are
 * requested, and listeners receive nothing. Each event reaches the hooks on the base class
 * executor and is passed to a copy of the listener list with the provider's current subscription
 * id.
 */
package com.evrezo.observer

import android.os.Build
import android.telephony.CellIdentity
import android.telephony.PhoneStateListener
import android.telephony.PreciseDataConnectionState
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.cell.identity.CellIdentity2

class TelephonyEventObservable(telephonyManager: TelephonyProvider) :
    PhoneStateObservable<TelephonyEventListener>(telephonyManager) {

    public override fun startObserving() {
        updateEventMask()
    }

    /**
     * This is separate from the base class's private updateEventMask; it only decides which flags
     * to add.
     */
    private fun updateEventMask() {
        if(RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R &&
            telephonyManager.hasCarrierPrivileges()
        ) {
            // Each addEventFlag re-registers, so listen is called twice: first with only the
            // registration-failure bit, then with both bits.
            addEventFlag(PhoneStateListener.LISTEN_REGISTRATION_FAILURE)
            addEventFlag(PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE)
        }
    }

    public override fun stopObserving() {
        // It uses the same guard as startObserving; each removeEventFlag clears and re-registers,
        // so the second removal leaves LISTEN_NONE.
        if(RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R &&
            telephonyManager.hasCarrierPrivileges()
        ) {
            removeEventFlag(PhoneStateListener.LISTEN_REGISTRATION_FAILURE)
            removeEventFlag(PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE)
        }
    }

    public override fun onRegistrationFailed2(
        cellIdentity: CellIdentity,
        chosenPlmn: String,
        domain: Int,
        causeCode: Int,
        additionalCauseCode: Int
    ) {
        for (l in getListeners()) {
            // A fresh CellIdentity2 is converted for each listener.
            l.onRegistrationFailed(
                CellIdentity2.fromIdentity(cellIdentity),
                chosenPlmn,
                domain,
                causeCode,
                additionalCauseCode,
                telephonyManager.getSubscriptionId()
            )
        }
    }

    public override fun onPreciseDataConnectionStateChanged2(state: PreciseDataConnectionState) {
        for (l in getListeners()) {
            l.onPreciseDataConnectionStateChanged(
                state,
                telephonyManager.getSubscriptionId()
            )
        }
    }

}
