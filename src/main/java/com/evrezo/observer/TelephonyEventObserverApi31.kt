package com.evrezo.observer

import android.os.Build
import android.telephony.CellIdentity
import android.telephony.PreciseDataConnectionState
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.cell.identity.CellIdentity2

/**
 * Android 12+ counterpart of [TelephonyEventObservable], based on [TelephonyCallback].
 */
@RequiresApi(Build.VERSION_CODES.S)
class TelephonyEventObserverApi31(val telephonyManager: TelephonyProvider) :
    ListenerObservable<TelephonyEventListener>() {

    private val callback = TelephonyEventCallback()

    override fun startObserving() {
        if (telephonyManager.hasCarrierPrivileges()) {
            telephonyManager.registerCallback(callback)
        }
    }

    override fun stopObserving() {
        telephonyManager.unregisterCallback(callback)
    }

    inner class TelephonyEventCallback : TelephonyCallback(), TelephonyCallback.RegistrationFailedListener,
        TelephonyCallback.PreciseDataConnectionStateListener {
        override fun onRegistrationFailed(
            cellIdentity: CellIdentity,
            chosenPlmn: String,
            domain: Int,
            causeCode: Int,
            additionalCauseCode: Int
        ) {
            for (l in getListeners()) {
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

        override fun onPreciseDataConnectionStateChanged(state: PreciseDataConnectionState) {
            for (l in getListeners()) {
                l.onPreciseDataConnectionStateChanged(state, telephonyManager.getSubscriptionId())
            }
        }
    }
}
