/*
 * Declares subscription queries that return SimInfo values and integer subscription ids, plus
 * paired add and remove calls for subscription-change listeners.
 */
package com.lanberio.runtime.provider

import android.telephony.SubscriptionManager
import com.tm.g.network.SimInfo

/**
 * Interface for accessing subscription information.
 * Abstraction for [android.telephony.SubscriptionManager].
 */
interface SubscriptionProvider {
    /**
     * An empty companion gives the interface a Companion object that extension functions can use
     * as a receiver.
     */
    companion object

    fun getSubscriptions(): List<SimInfo>

    fun getActiveSubscriptionCount(): Int
    fun getDefaultSubscriptionId(): Int
    fun getDefaultDataSubscriptionId(): Int
    fun getAlternateSubscriptionId(): Int

    fun addSubscriptionListener(listener: SubscriptionManager.OnSubscriptionsChangedListener)
    fun removeSubscriptionListener(listener: SubscriptionManager.OnSubscriptionsChangedListener)
}
