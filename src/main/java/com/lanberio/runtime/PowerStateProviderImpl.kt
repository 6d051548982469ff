package com.lanberio.runtime

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.lanberio.runtime.provider.PowerStateProvider

/**
 * Power state backed by the PowerManager.
 */
class PowerStateProviderImpl(private val context: Context) : PowerStateProvider {
    private val managerLazy: Lazy<PowerManager> = lazy {
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    private fun getPowerManager(): PowerManager? = managerLazy.value

    override fun isDeviceIdleMode(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPowerManager()?.isDeviceIdleMode ?: false

    override fun isPowerSaveMode(): Boolean = getPowerManager()?.isPowerSaveMode ?: false

    override fun isLightDeviceIdle(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPowerManager()?.isDeviceLightIdleMode ?: false

    override fun isInteractive(): Boolean = getPowerManager()?.isInteractive ?: false

    @Suppress("DEPRECATION")
    override fun isScreenOn(): Boolean = getPowerManager()?.isScreenOn ?: false

    override fun newWakeLock(levelAndFlags: Int, tag: String): PowerManager.WakeLock? =
        getPowerManager()?.newWakeLock(levelAndFlags, tag)

    override fun isIgnoringBatteryOptimizations(packageName: String): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getPowerManager()?.isIgnoringBatteryOptimizations(packageName) ?: false
}
