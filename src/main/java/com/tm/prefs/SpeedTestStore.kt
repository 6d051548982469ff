/*
 * Exposes five persisted preference values as plain properties: integer counters for mobile and
 * Wi-Fi speed tests, a speed-test timestamp, and the last measured downlink speed with its own
 * timestamp. Each property reads and writes through its own delegate and key, and each starts at
 * zero.
 */
package com.tm.prefs

/**
 * Per-day speed-test counters and last-measurement state.
 */
object SpeedTestStore {
    private val mobileCounterStore: PrefDelegate<Int> =
        PrefDelegate("KEY_SPEEDTEST_NUM_MOBILE", 0)
    private val wifiCounterStore: PrefDelegate<Int> =
        PrefDelegate("KEY_SPEEDTEST_NUM_WIFI", 0)
    private val speedTestTsStore: PrefDelegate<Long> =
        PrefDelegate("KEY_SPEEDTEST_TS", 0L)
    private val lastDownlinkSpeedStore: PrefDelegate<Long> =
        PrefDelegate("KEY_LAST_ST_DL", 0L)
    private val lastDownlinkSpeedTsStore: PrefDelegate<Long> =
        PrefDelegate("KEY_LAST_ST_DL_TS", 0L)

    var dailySpeedTestCounterMobile: Int by mobileCounterStore
    var dailySpeedTestCounterWifi: Int by wifiCounterStore
    var speedTestTs: Long by speedTestTsStore
    var lastMeasuredDownlinkSpeed: Long by lastDownlinkSpeedStore
    var lastMeasuredDownlinkSpeedTs: Long by lastDownlinkSpeedTsStore
}
