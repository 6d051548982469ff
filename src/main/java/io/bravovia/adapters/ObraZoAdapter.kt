package io.bravovia.adapters

import android.content.Context
import com.obrazo.sdk.database.AppDatabase
import com.obrazo.sdk.utils.MetricsCache
import io.bravovia.models.Extras
import io.bravovia.networks.ConsentNetworkAdapter
import io.bravovia.networks.iab.TcfConfig

public class ObraZoAdapter : ConsentNetworkAdapter(
    identifier = "obrazo",
    name = "ObraZo",
    version = null
) {
    override val tcfConfig: TcfConfig = ObraZoTcfConfig

    override suspend fun onInitialize(context: Context, extras: Extras) {
        AppDatabase.getDatabase(context)
    }

    override suspend fun onStart(context: Context) {
        MetricsCache.getInstance2().setStartTime(System.currentTimeMillis())
    }

    override suspend fun onStop(context: Context) {
        if (!isInitialized) {
            return
        }
        MetricsCache.getInstance2().setEndTime(System.currentTimeMillis())
    }
}
