package com.lanberio.runtime.provider

import android.app.usage.StorageStats
import java.util.UUID

/**
 * Interface for querying storage statistics.
 * Abstraction for [android.app.usage.StorageStatsManager].
 */
interface StorageStatsProvider {
    /**
     * uuid identifies the storage volume. The result may be null.
     */
    fun queryStorageStats(uuid: UUID, uid: Int): StorageStats?
}
