package com.evrezo.observer

import com.tm.qos.ServiceStateInfo

interface ServiceStateListener2 {
    fun onServiceStateChanged(serviceState: ServiceStateInfo, subscriptionId: Int)
}
