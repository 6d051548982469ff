/*
 * Delivers signal strength updates through a TelephonyCallback on API 31 and above. The inner
 * callback is registered with the provider on startObserving and unregistered on stopObserving.
 * Each callback passes the raw SignalStrength to onSignalStrength, which converts it and notifies
 * every listener.
 */
package com.evrezo.observer

import android.annotation.SuppressLint
import android.os.Build
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi
import com.tm.t.signal.SignalStrengthInfo
import com.lanberio.runtime.provider.TelephonyProvider

class SignalStrengthObserver(
    telephonyManager: TelephonyProvider
) : PhoneStateObservable<SignalStrengthListener>(telephonyManager) {

    /**
     * Built at construction and reused, so the same instance is registered and unregistered.
     */
    private val callback = SignalStrengthCallback()

    @SuppressLint("MissingPermission")
    override fun startObserving() {

        telephonyManager.registerCallback(callback)
    }

    @SuppressLint("MissingPermission")
    override fun stopObserving() {

        telephonyManager.unregisterCallback(callback)
    }

    fun onSignalStrength(
        signalStrength: SignalStrength
    ) {
        // There is no try/catch here, unlike LegacySignalStrengthObserver. Exceptions from the
        // conversion or from a listener leave this method uncaught.
        val signalStrengthInfo = SignalStrengthInfo.fromSignalStrength(
            signalStrength
        )

        listeners.forEach { listener ->

            listener.onSignalStrength(signalStrengthInfo, telephonyManager.getSubscriptionId())
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    inner class SignalStrengthCallback : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {

            onSignalStrength(signalStrength)
        }
    }
}
