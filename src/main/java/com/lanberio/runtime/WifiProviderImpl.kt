package com.lanberio.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.lanberio.runtime.provider.WifiProvider
import com.tm.monitoring.NetPerformMonitor
import com.tm.wifi.NetworkSnapshot

/**
 * Wi-Fi state backed by the WifiManager.
 */
class WifiProviderImpl(private val context: Context) : WifiProvider {
    private val managerLazy: Lazy<WifiManager?> = lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    private fun getWifiManager(): WifiManager? = managerLazy.value

    @Suppress("DEPRECATION")
    override fun getConnectionInfo(): NetworkSnapshot? {
        val info = getWifiManager()?.connectionInfo ?: return null
        return if (info.networkId != -1) NetworkSnapshot(info) else null
    }

    @Suppress("DEPRECATION")
    override fun getDhcpInfo(): DhcpInfo? = getWifiManager()?.dhcpInfo

    @SuppressLint("MissingPermission")
    override fun getScanResults(): List<ScanResult> = try {
        getWifiManager()?.scanResults.orEmpty()
    } catch (e: SecurityException) {
        emptyList()
    }

    override fun getWifiState(): Int = getWifiManager()?.wifiState ?: WifiManager.WIFI_STATE_UNKNOWN

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun getConfiguredNetworks(): List<WifiConfiguration> = try {
        getWifiManager()?.configuredNetworks.orEmpty()
    } catch (e: SecurityException) {
        emptyList()
    }

    override fun isWifiApEnabled(): Boolean = try {
        val method = WifiManager::class.java.getDeclaredMethod("isWifiApEnabled")
        method.isAccessible = true
        method.invoke(getWifiManager()) as Boolean
    } catch (e: NoSuchMethodException) {
        false
    } catch (e: Exception) {
        NetPerformMonitor.reportError(e)
        false
    }

    override fun isWifiEnabled(): Boolean = getWifiManager()?.isWifiEnabled ?: false
}
