package com.sdk.core.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tm.monitoring.NetPerformMonitor
import com.tm.prefs.AppPrefs
import com.tm.service.ServiceTracer

/**
 * Counts device reboots and schedules the monitoring's start after a reboot.
 */
open class RebootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        val monitor = NetPerformMonitor.getInstance() ?: return
        try {
            AppPrefs.setRebootNumber(AppPrefs.getRebootNumber() + 1)
            monitor.serviceTracer?.trace(ServiceTracer.EventType.OnStartFromRebootIntent)
            monitor.scheduleRebootJob()
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }
}
