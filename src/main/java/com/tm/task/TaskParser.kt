/*
 * Turns a decoded JSON payload into TaskConfig objects. parseTasks walks the "tasks" array, and
 * parseTask picks a parser by the "type" string. Each specific parser reads its own keys and then
 * calls parseEventTask for the shared fields: times, network type, rule, action and geofence.
 * Missing optional keys fall back to the defaults of the opt* getters. A key that is present but
 * has the wrong shape makes a get* call throw JSONException, which fails the whole parse.
 */
package com.tm.task

import com.tm.autotest.AutoTestConfig
import com.tm.location2.BoundingArea
import com.tm.task.config.ActionElement
import com.tm.task.config.AutoTestTaskConfig
import com.tm.task.config.ConnTestTaskConfig
import com.tm.task.config.DeleteTaskConfig
import com.tm.task.config.GeoFencingElement
import com.tm.task.config.NotificationAction
import com.tm.task.config.NotificationAction.NotificationTypes
import com.tm.task.config.TaskConfig
import com.tm.task.config.TaskConfig.NetworkType2
import com.tm.task.config.TaskConfig.TaskType
import com.tm.task.config.TaskConfigImpl
import com.tm.task.config.TaskRule
import org.json.JSONException
import org.json.JSONObject

class TaskParser {
    @Throws(JSONException::class)
    fun parseTasks(taskConfig:JSONObject?): List<TaskConfig> {
        // A null payload or one without a "tasks" key gives an empty list. An array entry that is
        // not an object throws, so no partial list is returned.
        val tasks: MutableList<TaskConfig> = ArrayList()
        if (taskConfig != null) {
            if(taskConfig.has("tasks")) {
                val taskArr = taskConfig.getJSONArray("tasks")
                for (i in 0 until taskArr.length()) {
                    val task = taskArr.getJSONObject(i)
                    if (task != null) {
                        val taskConfig = parseTask(task)
                        tasks.add(taskConfig)
                    }
                }
            }
        }
        return tasks
    }

    @Throws(JSONException::class)
    fun parseTask(task: JSONObject): TaskConfig {
        val taskTypeStr = task.optString("type", "")
        val taskType = TaskType.fromValue(taskTypeStr)
        // A missing or unrecognised type is parsed as a plain event task.
        return when (taskType) {
            TaskType.ConnectionTestTask -> this.parseConnectionTestTask(task)
            TaskType.AutoTestTask -> this.parseAutoTestTask(task)
            TaskType.DeleteTask -> this.parseDeleteTask(task)
            TaskType.EventTask -> this.parseEventTask(task)
            else -> this.parseEventTask(task)
        }
    }

    @Throws(JSONException::class)
    fun parseAutoTestTask(task: JSONObject): AutoTestTaskConfig {
        // Without "auto_cfg" the result holds a null test config and an empty TaskConfigImpl,
        // which TaskManager's null check then ignores.
        if(task.has("auto_cfg")) {
            val autoTestJsonConfig = task.getJSONObject("auto_cfg")
            val autoConfigBuilder = AutoTestConfig.Builder(autoTestJsonConfig)
            // A missing id, start or duration becomes -1, and each missing bounding-area value
            // becomes -1.0.
            autoConfigBuilder.setConfigId(task.optLong("id", -1))
            autoConfigBuilder.setStartTimestamp(task.optLong("start_long", -1))
            autoConfigBuilder.setDuration(task.optLong("dur_min", -1))
            val lat = task.optDouble("center_lat", -1.0)
            val lon = task.optDouble("center_lon", -1.0)
            val latR = task.optDouble("radius_lat", -1.0)
            val lonR = task.optDouble("radius_lon", -1.0)
            autoConfigBuilder.setBoundingArea(BoundingArea(lat, lon, latR, lonR))
            val autoTestConfig = autoConfigBuilder.build()
            // The same JSON object is parsed again as an event task, so the shared fields come
            // along with the auto test config.
            val eventTask = this.parseEventTask(task)
            return AutoTestTaskConfig(autoTestConfig, eventTask)
        }
        return AutoTestTaskConfig(null, TaskConfigImpl());
    }

    @Throws(JSONException::class)
    fun parseEventTask(task: JSONObject): TaskConfigImpl {
        // Minutes are converted to milliseconds in Int arithmetic, so 15 minutes gives 900000.
        val txIntervalMs = task.optInt("tx_interval_min") * 60000
        val startTimeStamp = task.optLong("start_long")
        // The end time is the start plus the duration in milliseconds. For example, start 1000
        // with 30 minutes gives 1801000. If both keys are missing, start and end are both 0.
        val endTimeStamp = task.optLong("start_long") + task.optLong("dur_min") * 60000
        val networkStr = task.optString("rattype")
        val networkType = NetworkType2.fromKey(networkStr)
        val taskName = task.optString("name")
        val taskTypeStr = task.optString("type")
        val taskType = TaskType.fromValue(taskTypeStr)
        val taskId = task.optString("id")
        // A missing rule or action object is replaced with an empty object, so the sub-parsers
        // return all-default elements instead of failing.
        val ruleObj = task.optJSONObject("task_rule") ?: JSONObject()
        val taskRule = this.parseTaskRule(ruleObj)
        val execObj = task.optJSONObject("task_action") ?: JSONObject()
        val actionElement = this.parseActionConfig(execObj)
        val geoFencingElement = this.parseGeoFence(task)
        return TaskConfigImpl(task,taskType, taskName, taskId, networkType, startTimeStamp, endTimeStamp, txIntervalMs, 0, geoFencingElement, taskRule, actionElement)
    }

    @Throws(JSONException::class)
    fun parseConnectionTestTask(task: JSONObject): ConnTestTaskConfig {
        val intervalMinutes = task.optInt("conntest_interval_min")
        // Unlike tx_interval_min, this conversion uses Long, so 10 minutes gives 600000L.
        val intervalMills = intervalMinutes * 60000L
        // Only the exact value 1 turns on outside-only runs. A missing key or any other number
        // leaves it off.
        val runOnlyOutside = task.optInt("conntest_location_gps") == 1
        val taskConfig = this.parseEventTask(task)
        return ConnTestTaskConfig(intervalMills, runOnlyOutside, taskConfig)
    }

    @Throws(JSONException::class)
    fun parseDeleteTask(task: JSONObject): DeleteTaskConfig {
        val type = task.optString("type_del")
        val name = task.optString("name_del")
        val taskId = task.optString("id_del")
        val startTimeStamp = task.optLong("start_long_del")
        val endTimeStamp = task.optLong("end_long_del")
        // A missing state becomes -1, while the other missing delete criteria become empty strings
        // or 0.
        val taskState = task.optInt("state_del", -1)
        val taskConfig = this.parseEventTask(task)
        return DeleteTaskConfig(type, name, taskId, startTimeStamp, endTimeStamp, taskState, taskConfig)
    }

    @Throws(JSONException::class)
    fun parseActionConfig(taskAction: JSONObject): ActionElement {
        val type = taskAction.optString("type")
        val notifTicker = taskAction.optString("notif_ticker_text")
        val notifTitle = taskAction.optString("notif_title")
        val notifSummary = taskAction.optString("notif_summary")
        val content = taskAction.optString("content")
        val url = taskAction.optString("url")
        val notifTone = taskAction.optInt("notif_tone", 0)
        // Only a tone value of exactly 1 enables the notification tone.
        val hasNotificationTone = notifTone == 1
        var notificationAction: NotificationAction? = null
        // The notification action is optional. If present but not an object, it throws
        // JSONException.
        if (taskAction.has("notif_action")) {
            val notifJsonObj = taskAction.getJSONObject("notif_action")
            notificationAction = this.parseNotificationAction(notifJsonObj)
        }
        return ActionElement(notifTicker, notifTitle, notifSummary, content, url, hasNotificationTone, notificationAction, type)
    }

    fun parseNotificationAction(notifAction: JSONObject): NotificationAction {
        val type = notifAction.optString("type")
        val notifType = NotificationTypes.fromName(type)
        val action = notifAction.optString("action")
        return NotificationAction(notifType, action)
    }

    fun parseGeoFence(task: JSONObject): GeoFencingElement {
        // These are the same four keys that parseAutoTestTask reads, and each missing value
        // becomes -1.0.
        val lat = task.optDouble("center_lat", -1.0)
        val lon = task.optDouble("center_lon", -1.0)
        val latR = task.optDouble("radius_lat", -1.0)
        val lonR = task.optDouble("radius_lon", -1.0)
        return GeoFencingElement(lat, lon, latR, lonR)
    }

    fun parseTaskRule(taskRule: JSONObject): TaskRule {
        val type = taskRule.optString("type")
        // Every missing numeric rule field becomes 0.
        val hodStart = taskRule.optInt("hour_of_day_start")
        val hodEnd = taskRule.optInt("hour_of_day_end")
        val recurrency = taskRule.optInt("recurrency")
        val interval = taskRule.optInt("interval_sec")
        val numEvents = taskRule.optInt("num_of_events")
        val durMin = taskRule.optInt("redial_call_min_dur_sec")
        val durMax = taskRule.optInt("redial_call_max_dur_sec")
        val timeSpan = taskRule.optInt("redial_call_timespan_sec")
        val timeDelayMin = taskRule.optInt("time_delay_min")
        // The constructor order differs from the reading order: timeDelayMin comes before the
        // three redial values.
        return TaskRule(hodStart, hodEnd, recurrency, interval, numEvents, timeDelayMin, durMin, durMax, timeSpan, type)
    }
    companion  object Marker {
    }
}
