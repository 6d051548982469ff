/*
 * Relays data activity reported by a registered TelephonyCallback to DataActivityListener
 * observers. The callback exists from construction and is registered and unregistered along with
 * observing.
 */
package com.evrezo.observer

import android.telephony.TelephonyCallback
import com.lanberio.runtime.provider.TelephonyProvider

/**
 * Event-driven tracker that uses TelephonyCallback.DataActivityListener
 * to detect network activity.
 */
class DataActivityTracker(val telephonyManager: TelephonyProvider) : ListenerObservable<DataActivityListener>() {
    private val dataActivityCallback = DataActivityCallback()

    /**
     * This method is public, so data activity can also be pushed in directly; every observer gets
     * the direction with the provider's current subscription id.
     */
    fun notifyDataActivity(direction: Int) {
        for (listener in listeners) {
            listener.onDataActivity(direction, telephonyManager.getSubscriptionId())
        }
    }

    override fun startObserving() {
        telephonyManager.registerCallback(dataActivityCallback)
    }

    override fun stopObserving() {
        telephonyManager.unregisterCallback(dataActivityCallback)
    }

    inner class DataActivityCallback : TelephonyCallback(), TelephonyCallback.DataActivityListener {
        override fun onDataActivity(direction: Int) {
            notifyDataActivity(direction)
        }
    }
}
