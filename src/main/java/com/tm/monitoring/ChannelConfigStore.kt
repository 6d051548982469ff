package com.tm.monitoring

import com.evrezo.observer.CellInfoListener
import com.tm.physicalchannel.PhysicalChannelInfo
import com.lanberio.runtime.RuntimeHub

class ChannelConfigStore : CellInfoListener {

    private val channelConfigsBySim = mutableMapOf<Int, List<PhysicalChannelInfo>>()

    override fun onCellInfoChanged(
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
