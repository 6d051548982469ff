package com.evrezo.observer

import com.tm.physicalchannel.PhysicalChannelInfo

fun interface PhysicalChannelListener {
    fun onPhysicalChannelsChanged(cellInfoList: List<PhysicalChannelInfo>, subscriptionId: Int)
}
