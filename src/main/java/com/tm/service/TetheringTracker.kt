/*
 * Detects the network interface currently used for tethering and measures rx/tx bytes on it since
 * it was first seen. refresh first takes a tethered interface reported by the connectivity
 * provider that exists under /sys/class/net; if there is none, it probes fixed candidate names per
 * type. Counters for the chosen interface come from NetStatsReader and are compared with a
 * baseline kept in tetheringCounters, which is dropped when the name or type changes. Names
 * reported by the provider are collected and persisted in preferences as one '#'-joined string.
 */
package com.tm.service

import com.tm.network2.NetStatsReader
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.ConnectivityProvider
import com.lanberio.runtime.provider.WifiProvider
import com.tm.prefs.AppPrefs
import java.io.File

class TetheringTracker {

    private val networkState: WifiProvider = RuntimeHub.getWifiProvider()
    private var interfaceProvider: ConnectivityProvider = RuntimeHub.getConnectivityProvider()
    /**
     * mapOf keeps insertion order, so probing tries Wi-Fi, then USB, then Bluetooth, and within a
     * group the first existing name wins.
     */
    private val interfaceGroups: Map<Int, List<String>> = mapOf(
        TYPE_WIFI to listOf("wlan0", "wl0.1", "swlan0"),
        TYPE_USB to listOf("rndis0", "usb0"),
        TYPE_BLUETOOTH to listOf("bt-pan", "bnep0")
    )

    var interfaceType : Int = TYPE_NONE
    private set

    private var interfaceName = "unknown"
    /**
     * Baseline rx and tx byte counts at keys TETHERING_Rx_UID and TETHERING_Tx_UID; an empty map
     * means no baseline yet.
     */
    private val tetheringCounters = HashMap<Int, Long>(2)
    private val knownInterfaces = HashSet<String>()

    var rxDelta: Long = 0
        private set
    var txDelta: Long = 0
        private set

    /**
     * Type from the previous refresh, compared with the new type to detect a switch.
     */
    private var previousType: Int = TYPE_NONE

    init {
        loadKnownInterfaces()
    }

    fun refresh() {
        val activeInterface = interfaceProvider.getTetheredInterfaces().firstOrNull(::interfaceExists)
        var foundInterface: String? = null
        if (activeInterface == null) {
            interfaceType = TYPE_NONE
            for ((type, interfaces) in interfaceGroups) {
                val first = findExistingInterface(interfaces)
                if (first != null) {
                    // For the Wi-Fi group an existing interface is not enough: hasTetheringSupport
                    // must also hold, otherwise the loop moves on to the USB and Bluetooth groups.
                    if (type == TYPE_WIFI) {
                        if (hasTetheringSupport()) {
                            interfaceType = type
                            foundInterface = first
                            break
                        }
                    } else {
                        interfaceType = type
                        foundInterface = first
                        break
                    }
                }
            }
        } else {
            interfaceType = TYPE_UNKNOWN
            for ((type, names) in interfaceGroups) {
                if (names.contains(activeInterface)) {
                    interfaceType = type
                    break
                }
            }
            // A reported name outside all groups counts as Wi-Fi when hotspot mode is on with
            // Wi-Fi off; otherwise it stays TYPE_UNKNOWN.
            if (interfaceType == TYPE_UNKNOWN && hasTetheringSupport()) {
                interfaceType = TYPE_WIFI
            }

            // Only names from the provider are recorded; names found by probing are not persisted.
            recordInterface(activeInterface)
            foundInterface = activeInterface
        }

        if (foundInterface != null) {
            // && binds tighter than ||: counters update when name and type are unchanged, or when
            // no baseline exists. Example: rndis0 first seen sets the baseline; the same interface
            // later yields deltas; a switch to wlan0 resets, and the following refresh sets a new
            // baseline.
            if (foundInterface == interfaceName && interfaceType == previousType || tetheringCounters.isEmpty()) {
                updateCounters(foundInterface)
            } else {
                resetCounters()
            }
            interfaceName = foundInterface
        } else {
            // With no interface found, name and baseline are cleared so the next interface starts
            // from a fresh baseline.
            interfaceType = TYPE_NONE
            interfaceName = "unknown"
            resetCounters()
        }
        previousType = interfaceType
    }

    fun getKnownInterfaces(): String {
        return knownInterfaces.joinToString("#")
    }

    private fun resetCounters() {
        rxDelta = 0
        txDelta = 0
        tetheringCounters.clear()
    }

    private fun hasTetheringSupport(): Boolean {
        // True only when the access point is enabled while Wi-Fi itself is disabled.
        return !networkState.isWifiEnabled && networkState.isWifiApEnabled
    }

    private fun loadKnownInterfaces() {
        val storedNames = AppPrefs.getUnknownTetheringInterface()
        if (storedNames != null) {
            val parts = storedNames.split("#")
            knownInterfaces.addAll(parts)
        }
    }

    private fun recordInterface(name: String) {
        if (!knownInterfaces.contains(name)) {
            knownInterfaces.add(name)
            AppPrefs.setUnknownTetheringInterface(getKnownInterfaces())
        }
    }

    private fun updateCounters(name: String) {
        val rxBytes = NetStatsReader.getRxBytes(name)
        val txBytes = NetStatsReader.getTxBytes(name)

        // the first reading is kept as baseline; deltas are measured against it
        if (tetheringCounters.isEmpty()) {
            tetheringCounters[TETHERING_Rx_UID] = rxBytes
            tetheringCounters[TETHERING_Tx_UID] = txBytes
        }

        rxDelta = 0
        txDelta = 0

        if (tetheringCounters.containsKey(TETHERING_Rx_UID)) {
            val previousRx = tetheringCounters[TETHERING_Rx_UID]!!
            rxDelta = rxBytes - previousRx
        }

        if (tetheringCounters.containsKey(TETHERING_Tx_UID)) {
            val previousTx = tetheringCounters[TETHERING_Tx_UID]!!
            txDelta = txBytes - previousTx
        }
    }

    private fun findExistingInterface(candidates: List<String>): String? {
        return candidates.find(::interfaceExists)
    }

    private fun interfaceExists(name: String): Boolean {
        // Presence of the sysfs entry is the only existence test.
        return File("/sys/class/net/$name").exists()
    }

    companion object {
        private const val TYPE_NONE = 0
        private const val TYPE_WIFI = 1
        private const val TYPE_USB = 2
        private const val TYPE_BLUETOOTH = 3

        // active interface that belongs to none of the known groups
        private const val TYPE_UNKNOWN = 4

        private const val TETHERING_Rx_UID = 1
        private const val TETHERING_Tx_UID = 2
    }
}
