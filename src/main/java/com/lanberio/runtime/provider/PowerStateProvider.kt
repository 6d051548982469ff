package com.lanberio.runtime.provider

import android.os.PowerManager

/**
 * Interface for providing power-related state and managing wake locks.
 * Abstraction for [android.os.PowerManager] related operations.
 */
interface PowerStateProvider {
    fun isDeviceIdleMode(): Boolean
    fun isPowerSaveMode(): Boolean
    fun isLightDeviceIdle(): Boolean
    fun isInteractive(): Boolean
    fun isScreenOn(): Boolean
    /**
     * May return null. A wake lock that is returned must be released by whoever holds it.
     */
    fun newWakeLock(levelAndFlags: Int, tag: String): PowerManager.WakeLock?
    fun isIgnoringBatteryOptimizations(packageName: String): Boolean
}
