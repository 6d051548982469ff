package com.tm.task.config

import com.tm.monitoring.NetPerformMonitor
import org.json.JSONObject

interface TaskConfig {

    fun getTaskName(): String?
    fun setState(_new: Int)
    fun getState(): Int
    fun isEnabled() : Boolean
    fun getDuration() : Long
    fun getTaskType() : TaskType
    fun getStartTime() : Long
    fun getNetworkType() : NetworkType2
    fun isRepeating() : Boolean
    fun isWifiOnly() : Boolean
    fun isSilent() : Boolean
    fun getRetryCount(): Int
    fun isNotificationEnabled(): Boolean
    fun isAutoTestEnabled(): Boolean
    fun getDescription(): String?
    fun getJsonParams(): JSONObject?
    fun getGeoFencing(): GeoFencingElement
    fun getActionElement(): ActionElement?

    fun getSchedule(): TaskRule?

    fun execute()

    enum class NetworkType2 {
        MOBILE,
        WIFI,
        UNKNOWN;

        companion object NetworkTypeFinder {
            fun fromKey(key: String): NetworkType2 {
                return when (key) {
                    "m" -> MOBILE
                    "w" -> WIFI
                    else -> UNKNOWN
                }
            }
        }
    }

    enum class TaskType(private val value: String) {
        Unknown("") ,
        DeleteTask("delete_tasks"),
        EventTask("event_task"),
        AutoTestTask("autotest_task"),
        ConnectionTestTask("conn_test");

        override fun toString(): String = value

        companion object TaskTypeFinder {
            fun fromValue(value: String): TaskType {
                return when (value) {
                    "delete_tasks" -> DeleteTask
                    "event_task" -> EventTask
                    "autotest_task" -> AutoTestTask
                    "conn_test" -> ConnectionTestTask
                    else -> Unknown
                }
            }
        }
    }

    companion object Defaults

    object TaskConfigHelpers{
        fun hasValidWindow(h: TaskConfig): Boolean = h.getStartTime() > 0 && h.getDuration() > 0
        fun isRunning(h: TaskConfig): Boolean = h.getState() == 1
        fun activateAndReport(h: TaskConfig){
            h.setState(1)
            NetPerformMonitor.getInstance().getDataRecorder().record(h)
        }
        fun hasRetries(h: TaskConfig): Boolean = h.getRetryCount() > 0
        fun hasSchedule(h: TaskConfig): Boolean = h.getSchedule() != null
        fun hasActionElement(h: TaskConfig): Boolean = h.getActionElement() != null
        fun hasGeoFencing(h: TaskConfig): Boolean = h.getGeoFencing().isDefined()
    }
}
