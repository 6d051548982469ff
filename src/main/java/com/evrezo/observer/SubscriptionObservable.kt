package com.evrezo.observer

import android.telephony.SubscriptionManager
import com.lanberio.runtime.RuntimeHub
import com.tm.monitoring.NetPerformMonitor

/**
 * Notifies [SubscriptionChangedListener]s when the SIM subscriptions of the device change.
 */
class SubscriptionObservable : ListenerObservable<SubscriptionChangedListener>() {
    private var callback: SubscriptionManager.OnSubscriptionsChangedListener? = null

    override fun startObserving() {
        try {
            val listener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() {
                    notifySubscriptionsChanged()
                }
            }
            RuntimeHub.getSubscriptionProvider().addSubscriptionListener(listener)
            callback = listener
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    override fun stopObserving() {
        callback?.let { RuntimeHub.getSubscriptionProvider().removeSubscriptionListener(it) }
        callback = null
    }

    private fun notifySubscriptionsChanged() {
        for (listener in getListeners()) {
            listener.onSubscriptionsChanged()
        }
    }
}
