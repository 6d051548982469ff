/*
 * Holds Wi-Fi state from the latest scan. update() replaces the frequency histogram. When a
 * result's BSSID matches bssidProvider, it also copies that result's frequency and level.
 */
package com.tm.wifi

import android.net.NetworkInfo
import android.net.wifi.ScanResult

class WifiScanState {
    @JvmField
    var state = NetworkInfo.State.UNKNOWN
    var frequency = -1
        private set
    private var level = -1
    @JvmField
    var bssidProvider: NetworkSnapshot? = null
    var histogram: FrequencyHistogram = FrequencyHistogram()
        private set
    @JvmField
    var timestamp: Long = 0

    fun resetState() {
        state = NetworkInfo.State.UNKNOWN
    }

    fun update(results: List<ScanResult>?, currentTimestamp: Long, scanTimestamp: Long) {
        val scanInterval = (currentTimestamp - scanTimestamp)
        //Check if info from previous scan is expired, we are using max 5 minutes range
        val validityRange: Long = 5 * 60 * 1000

        // A scan 300,000 ms or more older than the current time is ignored, leaving the histogram,
        // frequency and level unchanged; 299,999 ms is still accepted.
        if (scanInterval >= validityRange) {
            return
        }

        histogram = FrequencyHistogram.fromScanResults(results)

        if (results != null) {
            // With no matching BSSID, or no bssidProvider, frequency and level keep their previous
            // values, which start at -1.
            results.find { it.BSSID == bssidProvider?.getBssid() }?.let {
                frequency = it.frequency
                level = it.level
            }
        }
    }
}
