/*
 * Contract for per-app traffic collectors that are also pending tasks: collect usage for uids,
 * answer daily totals, dump state, toggle, flush, reset and bind to a traffic database.
 */
package com.tm.service.usage

import com.tm.consent.PendingTask
import com.tm.consent.TrafficDatabase
import com.tm.service.TrafficCounters
import java.util.Calendar

interface UsageCollector : PendingTask {

    fun reset()

    fun getDailyUsage(date: Calendar): TrafficCounters?

    fun dumpTo(sb: StringBuilder)

    fun collectUsage(uids: List<Int?>?, sessionSeconds: Long, forceUpdate: Boolean)

    fun setEnabled(enabled: Boolean)

    fun flush()

    fun register(dataSource: TrafficDatabase?)
}
