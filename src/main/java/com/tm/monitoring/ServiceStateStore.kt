/*
 * Keeps the last service state reported for each subscription id and answers lookups for the
 * default data subscription and the alternate subscription.
 */
package com.tm.monitoring

import com.evrezo.observer.ServiceStateListener
import com.tm.qos.ServiceStateInfo
import com.lanberio.runtime.RuntimeHub

class ServiceStateStore : ServiceStateListener {

    private val serviceStates = mutableMapOf<Int, ServiceStateInfo>()

    override fun onServiceStateChanged(serviceState: ServiceStateInfo, subscriptionId: Int) {
        serviceStates[subscriptionId] = serviceState
    }

    fun getCurrentServiceState(): ServiceStateInfo? =
        findServiceState(RuntimeHub.getSubscriptionProvider().getDefaultDataSubscriptionId())

    fun getAlternateServiceState(): ServiceStateInfo? =
        findServiceState(RuntimeHub.getSubscriptionProvider().getAlternateSubscriptionId())

    private fun findServiceState(subscriptionId: Int) =
        if (serviceStates.containsKey(subscriptionId)) {
            serviceStates[subscriptionId]
        } else {
            serviceStates[-1]
        }
}
