/*
 * Accumulates app-lifecycle counters (uptime, app and device restarts, memory-pressure events)
 * between profile transmissions and writes them as one JSON fragment. Callers feed values through
 * the setters and increment methods, and updateUptime folds elapsed realtime into the uptime
 * total. appendTo writes the counters and then resets everything except the last packed-message
 * time, so each call starts a new reporting period. The timestamps it stores on reset become the
 * baselines for the next period's ptt and paut values.
 */
package com.tm.monitoring

import com.tm.json.JsonBuilder
import com.tm.location.SystemInfo
import com.tm.prefs.AppPrefs
import com.tm.prefs.StatsStore

/**
 * Application-lifecycle counters reported with the app profile.
 */
class AppProfileStats(
    private var lastAppProfileTransmissionTs: Long = 0L,
    private var uptimeInSeconds: Int = 0,
    private var appRestartCount: Int = 0,
    private var lastAppProfileUpdateRealTime: Long = 0L,
    private var deviceRestartCount: Int = 0,
    private var memoryPressureEventCount: Int = 0,
    private var lastMessagePackedTs: Long = 0L
) {

    fun getLastTransmissionTs(): Long = lastAppProfileTransmissionTs

    fun setLastTransmissionTs(lastTransmissionTs: Long) {
        this.lastAppProfileTransmissionTs = lastTransmissionTs
    }

    fun setUptimeSeconds(uptimeSeconds: Int) {
        this.uptimeInSeconds = uptimeSeconds
    }

    fun getUptimeSeconds(): Int = uptimeInSeconds

    fun setAppRestartCount(appRestartCount: Int) {
        this.appRestartCount = appRestartCount
    }

    fun getAppRestartCount(): Int = appRestartCount

    fun setDeviceRestartCount(deviceRestartCount: Int) {
        this.deviceRestartCount = deviceRestartCount
    }

    fun setLastProfileUpdateRealTime(lastProfileUpdateRealTime: Long) {
        this.lastAppProfileUpdateRealTime = lastProfileUpdateRealTime
    }

    fun getLastProfileUpdateRealTime(): Long = lastAppProfileUpdateRealTime

    fun setLastMessagePackedTs(lastMessagePackedTs: Long) {
        this.lastMessagePackedTs = lastMessagePackedTs
    }

    fun getDeviceRestartCount(): Int = deviceRestartCount

    fun setMemoryPressureEventCount(memoryPressureEventCount: Int) {
        this.memoryPressureEventCount = memoryPressureEventCount
    }

    fun getMemoryPressureEventCount(): Int = memoryPressureEventCount

    fun getLastMessagePackedTs(): Long = lastMessagePackedTs

    fun incrementMemoryPressureEventCount() {
        this.memoryPressureEventCount++
    }

    fun incrementDeviceRestartCount() {
        this.deviceRestartCount++
    }

    fun incrementAppRestartCount() {
        this.appRestartCount++
    }

    /**
     * Updates current app uptime
     */
    fun updateUptime() {
        val now = SystemInfo.elapsedRealtime()

        // Do not update uptime when default value
        if (lastAppProfileUpdateRealTime > 0
            && now > lastAppProfileUpdateRealTime
        ) {

            // Integer division drops the remainder. With last = 10_000 and now = 75_500, 65
            // seconds are added, and because the baseline then moves to now, the leftover 500 ms
            // are never carried over.
            uptimeInSeconds += ((now - lastAppProfileUpdateRealTime) / 1_000).toInt()
        }

        // The baseline advances even when nothing was added, so the first call after a reset to 0
        // only primes it.
        lastAppProfileUpdateRealTime = now
    }

    /**
     * Appends counters to buffer
     */
    fun appendTo(stringBuilder: StringBuilder, transmissionTs: Long, updateRealTime: Long) {
        val builder = JsonBuilder()

        // ptt is the number of seconds since the previous transmission, and it is left out until a
        // transmission timestamp has been recorded.
        if (lastAppProfileTransmissionTs > 0) {
            builder.putLong("ptt", (transmissionTs - lastAppProfileTransmissionTs) / 1_000)
        }

        // The reported uptime includes the time since the last update without changing
        // uptimeInSeconds; the reset below then moves the baseline to updateRealTime.
        builder.putLong("paut", uptimeInSeconds + (updateRealTime - lastAppProfileUpdateRealTime) / 1_000) // uptime seconds
        builder.putInt("pars", appRestartCount) // application restart count
        builder.putInt("pdrs", deviceRestartCount) // device restart count
        builder.putInt("pmp", memoryPressureEventCount) // Memory pressure count
        builder.putEncodedLong("plm", lastMessagePackedTs) // Packed message time
        builder.putInt("preb", AppPrefs.getRebootNumber())  // reboot number
        builder.putEncodedLong("pldm", StatsStore.lastDailyMessagePackedTs)  // last daily message packed

        stringBuilder.append(builder.toString())

        // The reset runs after the fragment is written, so every call consumes the counters, and a
        // second call in a row reports zeros.
        resetCounters(transmissionTs, updateRealTime)
    }

    /**
     * Resets all counters except message packing time
     */
    private fun resetCounters(transmissionTs: Long, updateRealTime: Long) {
        lastAppProfileTransmissionTs = transmissionTs
        lastAppProfileUpdateRealTime = updateRealTime

        uptimeInSeconds = 0
        appRestartCount = 0
        deviceRestartCount = 0
        memoryPressureEventCount = 0

        // The reboot number lives in AppPrefs, so clearing it here also changes what other readers
        // of AppPrefs see.
        AppPrefs.setRebootNumber(0)
    }
}
