/*
 * Keeps the last display info reported for each subscription id and answers lookups for the
 * default data subscription and the alternate subscription.
 */
package com.tm.monitoring

import com.evrezo.observer.DisplayInfoListener
import com.tm.qos.DisplayInfoSnapshot
import com.lanberio.runtime.RuntimeHub

class TelephonyDisplayInfoStore : DisplayInfoListener {

    private val displayInfos = mutableMapOf<Int, DisplayInfoSnapshot>()

    override fun onDisplayInfoChanged(
        telephonyDisplayInfo: DisplayInfoSnapshot,
        subscriptionId: Int
    ) {
        displayInfos[subscriptionId] = telephonyDisplayInfo
    }

    fun getCurrentDisplayInfo(): DisplayInfoSnapshot? =
        findDisplayInfo(RuntimeHub.getSubscriptionProvider().getDefaultDataSubscriptionId())

    fun getAlternateDisplayInfo(): DisplayInfoSnapshot? =
        findDisplayInfo(RuntimeHub.getSubscriptionProvider().getAlternateSubscriptionId())

    private fun findDisplayInfo(subscriptionId: Int) =
        if (displayInfos.containsKey(subscriptionId)) {
            displayInfos[subscriptionId]
        } else {
            displayInfos[-1]
        }
}
