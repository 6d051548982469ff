package com.lanberio.runtime.provider

import android.app.usage.UsageStats
import com.tm.w.foreground.UsageEvent

/**
 * Interface for accessing usage statistics.
 * Abstraction for [android.app.usage.UsageStatsManager].
 */
interface UsageStatsProvider {
    fun queryUsageStats(intervalType: Int, beginTime: Long, endTime: Long): List<UsageStats>
    /**
     * Times are epoch milliseconds, as in UsageStatsManager.
     */
    fun queryEvents(beginTime: Long, endTime: Long): List<UsageEvent>
}
