package com.sdk.core

import com.tm.monitoring.NetPerformMonitor

/**
 * Starts and stops the monitoring of an initialized SDK.
 */
object SdkController {

    @JvmStatic
    fun start(callback: SdkStateCallback) {
        NetPerformMonitor.getInstance()?.start(callback)
    }

    @JvmStatic
    fun stop(callback: SdkStateCallback) {
        NetPerformMonitor.getInstance()?.stop(callback)
    }

    @JvmStatic
    fun isEnabled(): Boolean = NetPerformMonitor.getLifecycleHandler()?.isActive ?: false
}
