package com.sdk.core.runtime

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.tm.monitoring.NetPerformMonitor
import com.tm.service.ServiceTracer

/**
 * Background service that keeps the monitoring process alive and traces its lifecycle.
 */
open class CallLogEntry : Service() {

    private val binder = Binder()

    private fun trace(eventType: ServiceTracer.EventType) {
        try {
            NetPerformMonitor.getInstance()?.serviceTracer?.trace(eventType)
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    override fun onCreate() {
        super.onCreate()
        trace(ServiceTracer.EventType.OnCreate)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        trace(ServiceTracer.EventType.OnStartCommand)
        intent?.let { NetPerformMonitor.getInstance()?.monitoringListeners?.notifyServiceIntent(it) }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onLowMemory() {
        super.onLowMemory()
        trace(ServiceTracer.EventType.OnLowMemory)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        trace(ServiceTracer.EventType.OnTrimMemory)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        trace(ServiceTracer.EventType.OnTaskRemoved)
    }

    override fun onDestroy() {
        trace(ServiceTracer.EventType.OnDestroy)
        super.onDestroy()
    }
}
