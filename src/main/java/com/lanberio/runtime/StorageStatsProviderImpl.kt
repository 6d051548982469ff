package com.lanberio.runtime

import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import com.lanberio.runtime.provider.StorageStatsProvider
import java.util.UUID

/**
 * Storage statistics backed by the StorageStatsManager (Android 8.0 on).
 */
class StorageStatsProviderImpl(private val context: Context) : StorageStatsProvider {
    private val managerLazy: Lazy<StorageStatsManager?> = lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager?
        } else {
            null
        }
    }

    override fun queryStorageStats(uuid: UUID, uid: Int): StorageStats? =
        managerLazy.value?.queryStatsForUid(uuid, uid)
}
