/*
 * Sums usage buckets into per-day rx/tx totals split by roaming state. Buckets are grouped by
 * DateUtil.startOfDay of their start time, keeping days in first-seen order, and each group is
 * folded into a fresh UsageTotals.
 */
package com.tm.service.usage

import com.tm.timeutil.DateUtil
import kotlin.jvm.JvmStatic

object UsageAggregator {

    @JvmStatic
    fun aggregateByDay(usageBuckets: List<UsageStatsQuery.UsageBucket>): Map<Long, UsageTotals> {
        val bucketsPerDay = LinkedHashMap<Long, MutableList<UsageStatsQuery.UsageBucket>>()
        for (bucket in usageBuckets) {
            // A bucket is counted entirely in the day its start time falls on, even if it ends on
            // a later day.
            val dayKey = DateUtil.startOfDay(bucket.startTs)
            bucketsPerDay.getOrPut(dayKey) { ArrayList() }.add(bucket)
        }

        val result = LinkedHashMap<Long, UsageTotals>(bucketsPerDay.size)
        for ((day, buckets) in bucketsPerDay) {
            var totals = UsageTotals()
            for (bucket in buckets) {
                // add mutates and returns the same object, so the reassignment keeps one instance
                // per day.
                totals = totals.add(bucket)
            }
            result[day] = totals
        }
        return result
    }

    class UsageTotals(
        @JvmField var nonRoamingRx: Long = 0,
        @JvmField var nonRoamingTx: Long = 0,
        @JvmField var roamingRx: Long = 0,
        @JvmField var roamingTx: Long = 0
    ) {

        fun add(bucket: UsageStatsQuery.UsageBucket): UsageTotals {
            // buckets of type 2 count as roaming traffic
            if (bucket.roaming == 2) {
                roamingRx += bucket.rxBytes
                roamingTx += bucket.txBytes
            } else {
                nonRoamingRx += bucket.rxBytes
                nonRoamingTx += bucket.txBytes
            }
            return this
        }

        /**
         * Value equality over all four counters, matching hashCode; since fields are mutable, an
         * instance used as a map key must not change.
         */
        override operator fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UsageTotals) return false

            if (nonRoamingRx != other.nonRoamingRx) return false
            if (nonRoamingTx != other.nonRoamingTx) return false
            if (roamingRx != other.roamingRx) return false

            return roamingTx == other.roamingTx
        }

        override fun hashCode(): Int {
            var result = nonRoamingRx.hashCode()
            result = 31 * result + nonRoamingTx.hashCode()
            result = 31 * result + roamingRx.hashCode()
            result = 31 * result + roamingTx.hashCode()
            return result
        }

        override fun toString(): String {
            return "UsageAggregate(nonRoamingRx=" + nonRoamingRx + ", nonRoamingTx=" + nonRoamingTx + ", roamingRx=" + roamingRx + ", roamingTx=" + roamingTx + ")"
        }
    }
}
