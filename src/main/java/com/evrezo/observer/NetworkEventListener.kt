package com.evrezo.observer

import android.net.NetworkInfo
import android.net.wifi.ScanResult

/**
 * Receives the Wi-Fi events broadcast by the WifiManager.
 */
interface NetworkEventListener {
    fun onNetworkInfoChanged(networkInfo: NetworkInfo?)

    fun onScanResultsAvailable(scanResults: List<ScanResult>?)

    fun onSignalStrengthChanged(rssi: Int)

    fun onWifiStateChanged(wifiState: Int)
}
