package com.lanberio.runtime.provider

import java.util.Date

interface DataUsageSnapshot {
    fun getCurrentTime(): Long
    fun getStatsTimeA(): Long
    fun getStatsTimeB(): Long
    fun getStatsTimeC(): Long
    fun getStatsDate(): Date
}
