package com.lanberio.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import com.lanberio.runtime.provider.ConnectivityProvider
import com.tm.monitoring.NetPerformMonitor

/**
 * Connectivity state backed by the ConnectivityManager, including the data saver setting.
 */
@Suppress("DEPRECATION")
class ConnectivityProviderImpl(private val context: Context) : ConnectivityProvider {
    private val managerLazy: Lazy<ConnectivityManager?> = lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    }

    private fun getManager(): ConnectivityManager? = managerLazy.value

    /**
     * The data saver (background data restriction) setting,
     * as reported by [ConnectivityManager.getRestrictBackgroundStatus].
     */
    enum class DataSaverState(private val value: Int) {
        UNKNOWN(0),
        DISABLED(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED),
        WHITELISTED(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED),
        ENABLED(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

        fun getValue(): Int = value

        companion object {
            @JvmStatic
            fun fromValue(value: Int): DataSaverState = entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }

    @SuppressLint("MissingPermission")
    override fun getActiveNetworkInfo(): NetworkInfo? = getManager()?.activeNetworkInfo

    @SuppressLint("MissingPermission")
    override fun getActiveNetwork(): Network? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getManager()?.activeNetwork else null

    @SuppressLint("MissingPermission")
    override fun getAllNetworks(): Array<Network> = getManager()?.allNetworks ?: emptyArray()

    @SuppressLint("MissingPermission")
    override fun getNetworkInfo(network: Network?): NetworkInfo? = getManager()?.getNetworkInfo(network)

    @SuppressLint("MissingPermission")
    override fun getNetworkCapabilities(network: Network?): NetworkCapabilities? =
        getManager()?.getNetworkCapabilities(network)

    @SuppressLint("MissingPermission")
    override fun getLinkProperties(activeNetwork: Network?): LinkProperties? =
        getManager()?.getLinkProperties(activeNetwork)

    @Deprecated("")
    override fun getActiveNetworkType(): Int = getActiveNetworkInfo()?.type ?: -1

    /**
     * The names of the interfaces that are tethered at the moment.
     */
    override fun getTetheredInterfaces(): Array<String> = try {
        val method = ConnectivityManager::class.java.getDeclaredMethod("getTetheredIfaces")
        @Suppress("UNCHECKED_CAST")
        (method.invoke(getManager()) as? Array<String>) ?: emptyArray()
    } catch (e: Exception) {
        emptyArray()
    }

    @SuppressLint("MissingPermission")
    override fun isMetered(): Boolean = getManager()?.isActiveNetworkMetered ?: false

    @SuppressLint("MissingPermission")
    override fun registerNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getManager()?.registerDefaultNetworkCallback(callback)
        }
    }

    override fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        try {
            getManager()?.unregisterNetworkCallback(callback)
        } catch (e: IllegalArgumentException) {
            // the callback was not registered
        }
    }

    override fun getDataSaverState(): DataSaverState =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DataSaverState.fromValue(getManager()?.restrictBackgroundStatus ?: 0)
        } else {
            DataSaverState.UNKNOWN
        }

    /**
     * @return 1 while mobile data is switched on, 0 while it is off, -1 if unknown
     */
    override fun getMobileDataEnabledState(): Int = try {
        val method = ConnectivityManager::class.java.getDeclaredMethod("getMobileDataEnabled")
        method.isAccessible = true
        if (method.invoke(getManager()) as Boolean) 1 else 0
    } catch (e: Exception) {
        NetPerformMonitor.reportError(e)
        -1
    }
}
