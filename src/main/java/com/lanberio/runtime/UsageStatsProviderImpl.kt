package com.lanberio.runtime

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import com.lanberio.runtime.provider.UsageStatsProvider
import com.tm.w.foreground.UsageEvent

/**
 * App usage statistics and events backed by the UsageStatsManager.
 */
class UsageStatsProviderImpl(private val context: Context) : UsageStatsProvider {
    private val managerLazy: Lazy<UsageStatsManager?> = lazy {
        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?
    }

    private fun getUsageStatsManager(): UsageStatsManager? = managerLazy.value

    override fun queryUsageStats(intervalType: Int, beginTime: Long, endTime: Long): List<UsageStats> =
        getUsageStatsManager()?.queryUsageStats(intervalType, beginTime, endTime).orEmpty()

    override fun queryEvents(beginTime: Long, endTime: Long): List<UsageEvent> {
        val events = getUsageStatsManager()?.queryEvents(beginTime, endTime) ?: return emptyList()
        val result = ArrayList<UsageEvent>()
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val type = toUsageEventType(event.eventType) ?: continue
            result.add(UsageEvent(type, event.timeStamp, event.packageName))
        }
        return result
    }

    private fun toUsageEventType(eventType: Int): UsageEvent.UsageEventType? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && eventType == UsageEvents.Event.SCREEN_INTERACTIVE ->
            UsageEvent.UsageEventType.SCREEN_INTERACTIVE
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && eventType == UsageEvents.Event.SCREEN_NON_INTERACTIVE ->
            UsageEvent.UsageEventType.SCREEN_NON_INTERACTIVE
        eventType == UsageEvents.Event.USER_INTERACTION -> UsageEvent.UsageEventType.USER_INTERACTION
        else -> null
    }
}
