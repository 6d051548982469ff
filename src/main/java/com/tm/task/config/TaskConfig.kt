/*
 * Defines the contract every task configuration meets: id, state, time window, type, network, JSON
 * data, geofence, action and schedule. The has and is members are defaults that forward to
 * TaskConfigHelpers, so they derive their answers from the abstract properties. The nested enums
 * map short string keys to typed values.
 */
package com.tm.task.config

import com.tm.monitoring.NetPerformMonitor
import org.json.JSONObject

interface TaskConfig {

    val taskId: String?
    var state: Int
    fun hasAction() : Boolean = TaskConfigHelpers.hasActionElement(this)
    val endTime : Long
    val taskType : TaskType
    val startTime : Long
    val networkType : NetworkType2
    val hasGeoFence : Boolean get() = TaskConfigHelpers.hasGeoFencing(this)
    fun hasSchedule() : Boolean = TaskConfigHelpers.hasSchedule(this)
    fun hasTxInterval() : Boolean = TaskConfigHelpers.hasTxInterval(this)
    fun getTxIntervalMs(): Int
    fun isExecuted(): Boolean = TaskConfigHelpers.isExecuted(this)
    val hasTimeWindow: Boolean get() = TaskConfigHelpers.hasValidWindow(this)
    val name: String?
    val jsonData: JSONObject
    val geoFencing: GeoFencingElement
    val actionElement: ActionElement?

    fun getSchedule(): TaskRule?

    fun markExecutedAndSave() = TaskConfigHelpers.markExecutedAndSave(this)

    enum class NetworkType2 {
        MOBILE,
        WIFI,
        UNKNOWN;

        companion object NetworkTypeFinder {
            fun fromKey(key: String): NetworkType2 {
                // Matching is exact and case-sensitive, so "m" gives MOBILE while "M" gives
                // UNKNOWN.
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

        /**
         * Returns the wire string, so toString() and fromValue() round-trip every type; Unknown
         * becomes "" and "" maps back to Unknown.
         */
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
        /**
         * Both ends must be positive, so a window with startTime 0 counts as absent; start is not
         * required to come before end.
         */
        fun hasValidWindow(h: TaskConfig): Boolean = h.startTime > 0 && h.endTime > 0
        fun isExecuted(h: TaskConfig): Boolean = h.state == 1
        /**
         * Sets state before saving so the stored task already reads as executed.
         */
        fun markExecutedAndSave(h: TaskConfig){
            h.state = 1
            NetPerformMonitor.getInstance().getTaskScheduler().saveTask(h)
        }
        fun hasTxInterval(h: TaskConfig): Boolean = h.getTxIntervalMs() > 0
        fun hasSchedule(h: TaskConfig): Boolean = h.getSchedule() != null
        fun hasActionElement(h: TaskConfig): Boolean = h.actionElement != null
        /**
         * Defined only when all four geofence values differ from -1.0.
         */
        fun hasGeoFencing(h: TaskConfig): Boolean = h.geoFencing.isDefined()
    }
}
