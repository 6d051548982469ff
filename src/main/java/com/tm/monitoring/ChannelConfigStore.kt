/*
 * Keeps the latest physical channel list for each subscription id, replacing the whole list on
 * every callback, and returns the list for the default data subscription.
 */
package com.tm.monitoring

import com.evrezo.observer.PhysicalChannelListener
import com.tm.physicalchannel.PhysicalChannelInfo
import com.lanberio.runtime.RuntimeHub

class ChannelConfigStore : PhysicalChannelListener {

    private val channelConfigsBySim = mutableMapOf<Int, List<PhysicalChannelInfo>>()

    override fun onPhysicalChannelsChanged(
        channelConfigs: List<PhysicalChannelInfo>,
        subscriptionId: Int
    ) {
        channelConfigsBySim[subscriptionId] = channelConfigs
    }

    fun getChannelConfigs(): List<PhysicalChannelInfo>? =
        getChannelConfigsFor(RuntimeHub.getSubscriptionProvider().getDefaultDataSubscriptionId())

    private fun getChannelConfigsFor(subscriptionId: Int) =
        if (channelConfigsBySim.containsKey(subscriptionId)) {
            channelConfigsBySim[subscriptionId]
        } else {
            channelConfigsBySim[-1]
        }
}
