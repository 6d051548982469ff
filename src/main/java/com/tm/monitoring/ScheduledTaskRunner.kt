/*
 * Clears stored measurement data and resets live collectors according to the reset flags in the
 * current configuration. runTasks picks steps from those flags, or runs the shared set when all is
 * true. Each refresh method pairs a collector reset with clearing its TrafficDatabase tables.
 * Collector steps are skipped through safe calls when collector is null, while database clearing
 * still happens.
 */
package com.tm.monitoring

import com.tm.consent.TrafficDatabase
import com.tm.prefs.AppPrefs
import com.tm.prefs.PushIdentity
import com.tm.speedtest.trigger.StatsCollector

/**
 * Clears data stores and resets collectors as requested by the configuration.
 */
class ScheduledTaskRunner(
        private val collector: TelephonyMonitor?,
        private val dataHelper: TrafficDatabase
) {
    fun runTasks(all: Boolean) {
        // Without a configuration nothing runs, even when all is true.
        val coreConfig = NetPerformMonitor.getConfig() ?: return
        // A single try covers every step, so the first exception is reported and all later steps
        // are skipped.
        try {
            if (all || coreConfig.isResetAppTraces()) {
                this.refreshTelephonyState()
            }
            if (all || coreConfig.isResetVoiceData()) {
                this.refreshCellState()
            }
            if (all || coreConfig.isResetServiceStateTrace()) {
                this.refreshServiceState()
            }
            if (all || coreConfig.isResetConnectionSetup()) {
                this.refreshSettings()
            }
            if (all || coreConfig.isResetSpeedTestHistory()) {
                StatsCollector.flush()
            }
            if (all || coreConfig.isResetBattery()) {
                this.refreshDataState()
            }
            if (all || coreConfig.isResetQosTrace()) {
                this.refreshNetworkState()
            }
            if (all || coreConfig.isResetRatTrace()) {
                this.refreshTrafficState()
            }
            // These three resets, the config entries and the push identity clearing run only on a
            // config-driven call. For example, runTasks(true) runs the eight steps above and none
            // of these.
            if (!all) {
                if (coreConfig.isResetScheduledTasks()) {
                    this.refreshStats()
                }
                if (coreConfig.isResetSignalStrength()) {
                    this.refreshCellAnalytics()
                }
                if (coreConfig.isResetFacetime()) {
                    this.refreshLocationCache()
                }
            }
            if (!all) {
                AppPrefs.applyConfigEntries(coreConfig)
                PushIdentity.clear()
            }
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    fun refreshTelephonyState() {
        // Monitoring is paused before its traces and traffic totals are cleared.
        collector?.pauseMonitoring()
        dataHelper.clearTraces()
        dataHelper.clearTotalTraffic()
    }

    fun refreshCellState() {
        collector?.callMonitor?.clearTickets()
        dataHelper.clearCdrStatistics()
        collector?.pauseCollection()
    }

    fun refreshNetworkState() {
        dataHelper.clearRatDurations()
    }

    fun refreshServiceState() {
        collector?.resetTelephonyCache()
        dataHelper.clearQos()
    }

    fun refreshSettings() {
        dataHelper.clearConnectTest()
    }

    fun refreshTrafficState() {
        collector?.signalMonitor?.clearRecords()
        dataHelper.clearNetworkServiceStates()
    }

    private fun refreshDataState() {
        collector?.stopPowerMonitor()
        dataHelper.clearBattery()
    }

    private fun refreshStats() {
        // Scheduled tasks are dropped from the scheduler before their tables are cleared.
        NetPerformMonitor.getInstance().taskScheduler.clearTasks()
        dataHelper.clearTaskTables()
    }

    private fun refreshLocationCache() {
        dataHelper.clearFt()
    }

    private fun refreshCellAnalytics() {
        collector?.resetSignalStrength()
        dataHelper.clearSignalStrength()
    }
}
