package com.evrezo.observer

import com.tm.qos.ServiceStateInfo

interface ServiceStateListener {
    fun onServiceStateChanged(serviceState: ServiceStateInfo, subscriptionId: Int)
}
