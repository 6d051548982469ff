package com.lanberio.runtime

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.os.RemoteException
import com.lanberio.runtime.provider.NetworkStatsQuery

/**
 * Network statistics backed by the NetworkStatsManager.
 */
class NetworkStatsQueryImpl(private val context: Context) : NetworkStatsQuery {
    private val managerLazy: Lazy<NetworkStatsManager> = lazy {
        context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
    }

    private fun getManager(): NetworkStatsManager = managerLazy.value

    @Throws(SecurityException::class, RemoteException::class)
    override fun querySummary(networkType: Int, subscriberId: String, startTime: Long, endTime: Long): NetworkStats =
        getManager().querySummary(networkType, subscriberId, startTime, endTime)

    @Throws(SecurityException::class, RemoteException::class)
    override fun queryDetails(networkType: Int, subscriberId: String, startTime: Long, endTime: Long): NetworkStats =
        getManager().queryDetails(networkType, subscriberId, startTime, endTime)
}
