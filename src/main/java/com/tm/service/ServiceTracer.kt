/*
 * Records service lifecycle events as JSON metadata through the monitor and keeps a persisted
 * timestamp of the latest service activity. At construction it registers itself with the mediator,
 * traces the timestamp persisted by the previous run, then traces its own initialization and
 * persists the current time. Later service intents refresh that timestamp only when it has moved
 * far enough, and trace drops every event while enabled is false.
 */
package com.tm.service

import android.content.Intent
import com.tm.timeutil.DateUtil
import com.evrezo.observer.ServiceIntentListener
import com.tm.json.JsonBuilder
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.ReportSource
import com.tm.prefs.AppPrefs
import kotlin.math.abs

class ServiceTracer(
    private var enabled: Boolean,
    private val mediator: NetPerformMonitor
) : ServiceIntentListener, ReportSource {

    /**
     * -1 means nothing recorded yet, so the first intent after construction normally finds a large
     * difference unless onInitialize already set it.
     */
    private var lastTraceTime: Long = -1L

    init {
        mediator.addTagHeader(this)
        mediator.monitoringListeners.addListener(this)
        // Registration happens before onInitialize, so the mediator is already wired when the
        // first events are written.
        onInitialize(SystemInfo.getCurrentTime())
    }

    fun onInitialize(currentTime: Long) {
        // Must be read before updateLastTraceTime at the end of this method overwrites the stored
        // value with currentTime.
        val lastTraceTime = AppPrefs.getTimestampTmServiceOff()
        if (lastTraceTime > 0L) {
            trace(EventType.LastKnownServiceTraceTime, DateUtil.describeTimestamp(lastTraceTime))
        }

        trace(EventType.OnInitializeTMServiceTrace, DateUtil.describeTimestamp(currentTime))
        updateLastTraceTime(currentTime)
    }

    override fun onServiceIntent(intent: Intent) {
        val now = SystemInfo.getCurrentTime()
        // abs makes a clock jump backwards count too; within 300000 of the last value nothing is
        // written, which limits preference writes.
        if (abs(lastTraceTime - now) > 300000L) {
            updateLastTraceTime(now)
        }
    }

    private fun updateLastTraceTime(time: Long) {
        lastTraceTime = time
        AppPrefs.setTimestampTmServiceOff(time)
    }

    @JvmOverloads
    fun trace(eventType: EventType, extra: String = "") {
        if (enabled) {
            sendEvent(eventType, extra)
        }
    }

    /**
     * Each event carries wall time, elapsed realtime and uptime seconds, wrapped under key "e" and
     * written with the "TMS" tag.
     */
    private fun sendEvent(eventType: EventType, extra: String) {
        val event = TraceEvent(
            eventType,
            SystemInfo.getCurrentTime(),
            SystemInfo.elapsedRealtime(),
            NetPerformMonitor.getUptimeSeconds(),
            extra
        )
        mediator.writeMetadata(
            "TMS",
            JsonBuilder()
                .putObject("e", event)
                .toString()
        )
    }

    override fun getTitle(): String = "TMS"

    override fun getSummary(): String = "v{2}"

    /**
     * The payload yields an empty StringBuilder, so this source adds no body to a report.
     */
    override fun getSender(): ReportSource.ReportPayload = ReportSource.ReportPayload { StringBuilder() }

    /**
     * The serialized value is code, not the ordinal, so entries can be reordered but codes must
     * stay stable.
     */
    enum class EventType(@get:JvmName(name = "getCode") val code: Int) {
        OnStartFromRebootIntent(0),
        OnCreate(10),
        OnStartCommand(11),
        OnLowMemory(12),
        OnTrimMemory(13),
        OnTaskRemoved(14),
        OnDestroy(15),
        OnNewMessagePeriod(16),
        OnInitializeTMServiceTrace(17),
        OnStartFromScheduler(18),
        OnStartScheduledAfterReboot(19),
        LastKnownServiceTraceTime(20)
    }
}
