package com.lanberio.runtime.provider

import java.util.Date

interface DataUsageSnapshot {
    fun getStartTime(): Long
    fun getEndTime(): Long
    fun getRxBytes(): Long
    fun getTxBytes(): Long
    fun getDate(): Date
}
