/*
 * Derives the network type and VPN flag from the transport capabilities of the active network
 * through the newer ConnectivityManager API. The active network and its capabilities are each
 * fetched lazily once and then cached, and capabilities resolve the network first. Later calls
 * reuse these values and do not see network changes.
 */
package io.bravovia.net.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.bravovia.net.contract.NetworkTypeDetector

internal class ModernConnectivityDetector(context: Context) : NetworkTypeDetector {

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    // Any failure while querying the system is treated as "no active network"
    private val activeNetwork by lazy {
        try {
            connectivityManager?.activeNetwork
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Null when there is no active network or when the capabilities query throws.
     */
    private val capabilities by lazy {
        try {
            activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Missing capabilities count as lacking every transport.
     */
    private fun hasTransport(transport: Int): Boolean {
        return capabilities?.hasTransport(transport) ?: false
    }

    /**
     * Unlike hasTransport, this keeps null when capabilities are unknown.
     */
    override fun isVpn(): Boolean? {
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Checks run in this order, so a network reporting both Bluetooth and Wi-Fi maps to BLUETOOTH.
     * A network whose only transport is VPN gives null.
     */
    override fun getNetworkType() = when {
        hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ->
            io.bravovia.net.NetworkType.BLUETOOTH

        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
            io.bravovia.net.NetworkType.CELLULAR

        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
            io.bravovia.net.NetworkType.ETHERNET

        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ->
            io.bravovia.net.NetworkType.WIFI

        else -> null
    }
}
