/*
 * Persists transmission counters and app profile statistics. loadTxCounters reads four counters,
 * each defaulting to 0. saveStats writes whichever of its two arguments is non-null in one batch.
 * loadPerfStats restores the profile, counts a device restart when the stored elapsed realtime
 * exceeds the current one, and immediately writes back the restart counts and the new realtime.
 */
package com.tm.prefs

import com.tm.location.SystemInfo
import com.tm.monitoring.AppProfileStats
import kotlin.jvm.JvmStatic

object StatsStore {
    
    private const val KEY_PREF_TX_NUMBER = "tx.number"
    private const val KEY_PREF_TX_SUCCESS = "tx.success"
    private const val KEY_PREF_TX_FAILED = "tx.failed"
    private const val KEY_PREF_TX_DROPPED = "tx.dropped"
    private const val KEY_PREF_LAST_MESSAGE_PACKED = "tx.l.aggmp"
    
    private const val KEY_PREF_PERF_LT = "prf.lt"
    private const val KEY_PREF_PERF_UP_TIME = "prf.ut"
    private const val KEY_PREF_PERF_RESTART_SELF = "prf.rsa"
    private const val KEY_PREF_PERF_RESTART_DEVICE = "prf.rsd"
    private const val KEY_PREF_PERF_MEM_PRESS = "prf.mp"
    private const val KEY_PREF_PERF_LAST_DELTA_REAL_TIME = "prf.ldrt"
    
    @JvmStatic
    fun loadTxCounters(): MessageCounters {
        val prefs = PrefsStore.getPrefs()
        
        return MessageCounters(
            messageNumber = prefs.getInt(KEY_PREF_TX_NUMBER, 0),
            messagesSuccess = prefs.getInt(KEY_PREF_TX_SUCCESS, 0),
            messagesFailed = prefs.getInt(KEY_PREF_TX_FAILED, 0),
            messagesDropped = prefs.getInt(KEY_PREF_TX_DROPPED, 0)
        )
    }
    
    @JvmStatic
    fun saveStats(counters: MessageCounters?, profileStats: AppProfileStats?) {
        // When both arguments are null, no editor is created and nothing is written.
        if (counters == null && profileStats == null) {
            return
        }
        
        // All puts go on one editor and are flushed together by the single apply at the end.
        val editor = PrefsEditor()
        
        counters?.let {
            editor.putInt(KEY_PREF_TX_NUMBER, it.messageNumber)
            editor.putInt(KEY_PREF_TX_SUCCESS, it.success)
            editor.putInt(KEY_PREF_TX_FAILED, it.failed)
            editor.putInt(KEY_PREF_TX_DROPPED, it.dropped)
        }
        
        profileStats?.let {
            editor.putLong(KEY_PREF_PERF_LT, it.getLastTransmissionTs())
            editor.putLong(KEY_PREF_PERF_LAST_DELTA_REAL_TIME, it.getLastProfileUpdateRealTime())
            editor.putInt(KEY_PREF_PERF_UP_TIME, it.getUptimeSeconds())

            editor.putInt(KEY_PREF_PERF_RESTART_SELF, it.getAppRestartCount())
            editor.putInt(KEY_PREF_PERF_RESTART_DEVICE, it.getDeviceRestartCount())
            editor.putInt(KEY_PREF_PERF_MEM_PRESS, it.getMemoryPressureEventCount())
            // The tx.l.aggmp key is saved with the profile stats, not the counters, and
            // loadPerfStats reads it back the same way.
            editor.putLong(KEY_PREF_LAST_MESSAGE_PACKED, it.getLastMessagePackedTs())
        }
        
        editor.apply()
    }
    
    @JvmStatic
    fun loadPerfStats(): AppProfileStats {
        val profile = AppProfileStats()
        val prefs = PrefsStore.getPrefs()
        
        profile.setLastTransmissionTs(prefs.getLong(KEY_PREF_PERF_LT, 0L))
        profile.setUptimeSeconds(prefs.getInt(KEY_PREF_PERF_UP_TIME, 0))
        profile.setAppRestartCount(prefs.getInt(KEY_PREF_PERF_RESTART_SELF, 0))
        profile.setDeviceRestartCount(prefs.getInt(KEY_PREF_PERF_RESTART_DEVICE, 0))
        profile.setMemoryPressureEventCount(prefs.getInt(KEY_PREF_PERF_MEM_PRESS, 0))
        profile.setLastProfileUpdateRealTime(prefs.getLong(KEY_PREF_PERF_LAST_DELTA_REAL_TIME, 0L))
        profile.setLastMessagePackedTs(prefs.getLong(KEY_PREF_LAST_MESSAGE_PACKED, 0L))
        
        // For example, if 500000 is stored and 12000 is read now, the device restart count rises
        // by one; if 600000 is read now, it stays the same. A missing key yields 0 and never
        // triggers the increment.
        val realTime = SystemInfo.elapsedRealtime()
        
        // a real time below the stored one means the device was rebooted in between
        if (realTime < profile.getLastProfileUpdateRealTime()) {
            profile.incrementDeviceRestartCount()
        }
        
        // The current realtime replaces the stored one, so the next load compares against this
        // call.
        profile.setLastProfileUpdateRealTime(realTime)
        
        profile.updateUptime()
        
        // Writing back straight away means a restart detected here is not counted again by a later
        // load. Uptime and the other stats are saved only through saveStats.
        val editor = PrefsEditor()
        editor.putInt(KEY_PREF_PERF_RESTART_SELF, profile.getAppRestartCount())
        editor.putInt(KEY_PREF_PERF_RESTART_DEVICE, profile.getDeviceRestartCount())
        editor.putLong(KEY_PREF_PERF_LAST_DELTA_REAL_TIME, profile.getLastProfileUpdateRealTime())
        editor.apply()
        
        return profile
    }
    
    /**
     * This property goes through PrefsProvider's preferences, not PrefsStore.getPrefs(). Its
     * delegate is built when StatsStore first loads, so any use of StatsStore before
     * PrefsProvider.init throws.
     */
    @JvmStatic
    var lastDailyMessagePackedTs by PrefDelegate<Long>(
        name = "KEY_LAST_DAILY_MSG_PACKED",
        defaultValue = 0L
    )
    
}
