/*
 * Delivers signal strength updates through the PhoneStateListener flag mechanism, and the factory
 * picks it below API 31. The LISTEN_SIGNAL_STRENGTHS flag is toggled by start and stop. Each
 * update is converted to a SignalStrengthInfo and fanned out to listeners with the provider's
 * current subscription id.
 */
package com.evrezo.observer

import android.annotation.SuppressLint
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import com.tm.monitoring.NetPerformMonitor
import com.tm.t.signal.SignalStrengthInfo
import com.lanberio.runtime.provider.TelephonyProvider

class LegacySignalStrengthObserver(
    telephonyManager: TelephonyProvider
) : PhoneStateObservable<SignalStrengthListener>(telephonyManager) {

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    override fun onSignalStrengthsChanged2(signalStrength: SignalStrength?) {
        // The base implementation runs first, before conversion or dispatch.
        super.onSignalStrengthsChanged2(signalStrength)

        // A null SignalStrength is not filtered here and goes straight to fromSignalStrength. Any
        // exception from the conversion or from a listener is reported and swallowed. If a
        // listener throws, the listeners after it in the list miss this update.
        try {
            val signalStrengthInfo = SignalStrengthInfo.fromSignalStrength(
                signalStrength
            )

            dispatch(
                signalStrengthInfo
            )
        }
        catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun startObserving() {

        addEventFlag(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun stopObserving() {

        removeEventFlag(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
    }

    private fun dispatch(signalStrength: SignalStrengthInfo) {

        listeners.forEach { listener ->

            listener.onSignalStrength(signalStrength, telephonyManager.getSubscriptionId())
        }
    }
}
