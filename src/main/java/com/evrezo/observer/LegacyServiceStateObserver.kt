/*
 * Delivers service state updates through the PhoneStateListener flag mechanism, and the factory
 * picks it below API 31. startObserving and stopObserving add and remove the LISTEN_SERVICE_STATE
 * flag. Each non-null ServiceState that reaches onServiceStateChanged2 is wrapped once in a
 * ServiceStateInfo and handed to every registered listener.
 */
package com.evrezo.observer

import android.annotation.SuppressLint
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import com.tm.qos.ServiceStateInfo
import com.lanberio.runtime.provider.TelephonyProvider

class LegacyServiceStateObserver(
    telephonyManager: TelephonyProvider
) : PhoneStateObservable<ServiceStateListener>(telephonyManager) {

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    override fun onServiceStateChanged2(serviceState: ServiceState?) {

        // A null state ends the call here, so listeners are not notified at all for that event.
        @Suppress("NAME_SHADOWING")
        val serviceState = serviceState
            ?: return

        val serviceStateInfo = ServiceStateInfo(serviceState)
        dispatch(serviceStateInfo)
    }

    private fun dispatch(serviceState: ServiceStateInfo) {

        // The subscription id is read from the provider for each listener at dispatch time, not
        // cached at construction.
        listeners.forEach { listener ->

            listener.onServiceStateChanged(
                serviceState,
                telephonyManager.getSubscriptionId()
            )
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun startObserving() {

        addEventFlag(PhoneStateListener.LISTEN_SERVICE_STATE)
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun stopObserving() {

        removeEventFlag(PhoneStateListener.LISTEN_SERVICE_STATE)
    }
}
