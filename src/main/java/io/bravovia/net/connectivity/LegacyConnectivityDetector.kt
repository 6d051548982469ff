/*
 * Maps the active network reported by the older ConnectivityManager network-info API to a
 * NetworkType and a VPN flag. Both answers read the same lazily fetched network info, so the
 * system is queried at most once per instance and every later call sees that first result.
 */
package io.bravovia.net.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_BLUETOOTH
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_MOBILE_DUN
import android.net.ConnectivityManager.TYPE_MOBILE_HIPRI
import android.net.ConnectivityManager.TYPE_MOBILE_MMS
import android.net.ConnectivityManager.TYPE_MOBILE_SUPL
import android.net.ConnectivityManager.TYPE_VPN
import android.net.ConnectivityManager.TYPE_WIFI
import io.bravovia.net.contract.NetworkTypeDetector

internal class LegacyConnectivityDetector(context: Context) : NetworkTypeDetector {

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    // Any failure while querying the system is treated as "no active network"
    private val activeNetworkInfo by lazy {
        try {
            connectivityManager?.activeNetworkInfo
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns null rather than false when no network info is available, so callers can tell
     * unknown from a non-VPN network.
     */
    override fun isVpn(): Boolean? = activeNetworkInfo?.let { it.type == TYPE_VPN }

    /**
     * A missing or unlisted type gives null; for example TYPE_VPN makes isVpn true but has no
     * network type here.
     */
    override fun getNetworkType() = when (activeNetworkInfo?.type) {
        TYPE_WIFI -> io.bravovia.net.NetworkType.WIFI

        // All five mobile subtypes collapse to CELLULAR.
        TYPE_MOBILE,
        TYPE_MOBILE_MMS,
        TYPE_MOBILE_SUPL,
        TYPE_MOBILE_DUN,
        TYPE_MOBILE_HIPRI -> io.bravovia.net.NetworkType.CELLULAR

        TYPE_ETHERNET -> io.bravovia.net.NetworkType.ETHERNET

        TYPE_BLUETOOTH -> io.bravovia.net.NetworkType.BLUETOOTH

        else -> null
    }
}
