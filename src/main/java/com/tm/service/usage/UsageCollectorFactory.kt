/*
 * Chooses the collector by API level: 24 and above gets UsageHistory backed by the monitor's
 * traffic database, lower levels get AppTrafficTracker.
 */
package com.tm.service.usage

import com.tm.monitoring.NetPerformMonitor
import com.lanberio.runtime.RuntimeHub
import kotlin.jvm.JvmStatic

object UsageCollectorFactory {

    @JvmStatic
    fun create(): UsageCollector {
        return if (RuntimeHub.getSdkVersion() >= 24) {
            UsageHistory(NetPerformMonitor.getTrafficDatabase())
        } else {
            AppTrafficTracker()
        }
    }
}
