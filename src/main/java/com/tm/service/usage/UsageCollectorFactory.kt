package com.tm.service.usage

import com.tm.monitoring.CoreMediator
import com.lanberio.runtime.RuntimeHub
import kotlin.jvm.JvmStatic

object UsageCollectorFactory {

    @JvmStatic
    fun create(): UsageCollector {
        return if (RuntimeHub.getSdkVersionSource() >= 24) {
            UsageHistory(CoreMediator.stateStore)
        } else {
            AppTrafficTracker()
        }
    }
}
