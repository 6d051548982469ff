/*
 * Declares summary and detailed network statistics queries for one network type and subscriber
 * over a start–end window; both declare SecurityException and RemoteException for Java callers.
 */
package com.lanberio.runtime.provider

import android.app.usage.NetworkStats
import android.os.RemoteException

interface NetworkStatsQuery {
    @Throws(SecurityException::class, RemoteException::class)
    fun querySummary(
        networkType: Int,
        subscriberId: String,
        startTime: Long,
        endTime: Long
    ): NetworkStats

    @Throws(SecurityException::class, RemoteException::class)
    fun queryDetails(
        networkType: Int,
        subscriberId: String,
        startTime: Long,
        endTime: Long
    ): NetworkStats
}
