package com.evrezo.observer

import com.tm.physicalchannel.PhysicalChannelInfo

fun interface CellInfoListener {
    fun onCellInfoChanged(cellInfoList: List<PhysicalChannelInfo>, signalStrength: Int)
}
