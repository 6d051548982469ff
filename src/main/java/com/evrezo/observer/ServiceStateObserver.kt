/*
 * Delivers service state updates through a TelephonyCallback, and the factory picks it on API 31
 * and above. startObserving registers an inner callback with the provider and stopObserving
 * unregisters it. The callback forwards each ServiceState to onServiceState, which converts it
 * once and fans it out to listeners with the current subscription id.
 */
package com.evrezo.observer

import android.annotation.SuppressLint
import android.os.Build
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi
import com.tm.qos.ServiceStateInfo
import com.lanberio.runtime.provider.TelephonyProvider

class ServiceStateObserver(
    telephonyManager: TelephonyProvider
) : PhoneStateObservable<ServiceStateListener>(telephonyManager) {

    private val callback = ServiceStateCallback()

    @SuppressLint("MissingPermission")
    override fun startObserving() {

        telephonyManager.registerCallback(callback)
    }

    @SuppressLint("MissingPermission")
    override fun stopObserving() {

        telephonyManager.unregisterCallback(callback)
    }

    fun onServiceState(serviceState: ServiceState) {

        // Unlike the legacy observer, there is no null check, because the TelephonyCallback
        // parameter is non-null.
        val serviceStateInfo = ServiceStateInfo(serviceState)

        listeners.forEach { listener ->

            listener.onServiceStateChanged(
                serviceStateInfo,
                telephonyManager.getSubscriptionId()
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    inner class ServiceStateCallback : TelephonyCallback(), TelephonyCallback.ServiceStateListener {

        override fun onServiceStateChanged(serviceState: ServiceState) {

            onServiceState(serviceState)
        }
    }
}
