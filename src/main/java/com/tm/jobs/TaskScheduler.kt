package com.tm.jobs

import android.location.Location
import com.tm.location.SystemInfo
import com.tm.location2.GeoMath
import com.tm.monitoring.NetPerformMonitor
import com.tm.task.TaskManager
import com.tm.task.config.AutoTestTaskConfig
import com.tm.task.config.TaskConfig
import com.tm.task.config.TaskConfig.NetworkType2
import com.tm.task.config.TaskConfig.TaskType
import com.tm.timeutil.DateUtil

/**
 * Handles task scheduling: retrieves tasks from the data helper, selects the current active tasks
 * based on time and location, and persists tasks.
 */
class TaskScheduler(private val taskProcessor: TaskManager) {

    /**
     * Tasks loaded for the current day.
     */
    private val tasks = ArrayList<TaskConfig>()

    /**
     * Start of the day whose tasks were last loaded; stays 0 until refreshTasks first runs.
     */
    var loadedDayStart: Long = 0L
        private set

    private var wifiTask: TaskConfig? = null
    private var mobileTask: TaskConfig? = null


    fun clearTasks() {
        tasks.clear()
    }

    /**
     * Retrieves all active tasks based on the given timestamp.
     */
    fun getActiveTasks(time: Long): List<TaskConfig> {
        // A fresh list is returned, so callers cannot alter the loaded tasks through it.
        val list = ArrayList<TaskConfig>()
        tasks.forEach {
            if (TaskUtils.isTaskActive(it, time)) {
                list.add(it)
            }
        }
        return list
    }

    /**
     * Returns an active mobile task if available, otherwise null.
     */
    fun getMobileTask(time: Long): TaskConfig? {
        return if (TaskUtils.isTaskActive(mobileTask, time)) mobileTask else null
    }

    /**
     * Returns an active WiFi task if available, otherwise null.
     */
    fun getWifiTask(time: Long): TaskConfig? {
        return if (TaskUtils.isTaskActive(wifiTask, time)) wifiTask else null
    }

    /**
     * Refreshes the internal list of tasks for the current day by querying the data helper
     * and then selects active tasks based on current conditions.
     */
    fun refreshTasks() {
        val currentTime = SystemInfo.getCurrentTime()
        loadedDayStart = DateUtil.startOfDay(currentTime)
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in Int before being added to the Long.
        val endOfDay: Long = loadedDayStart + 24 * 60 * 60 * 1000
        val taskConfigs: List<TaskConfig> =
            NetPerformMonitor.getTrafficDatabase().loadSchedTasks(
                loadedDayStart,
                endOfDay
            )
        // An empty result keeps the previously loaded tasks instead of clearing them.
        if (taskConfigs.isNotEmpty()) {
            tasks.clear()
            tasks.addAll(taskConfigs)
        }

        // Selection uses the in-memory list, so it is unaffected by the deletion of expired stored
        // tasks that follows.
        selectTasks(currentTime, NetPerformMonitor.getTrackedLocation())
        NetPerformMonitor.getTrafficDatabase().deleteExpiredSchedTasks(loadedDayStart)
    }

    /**
     * Iterates through the list of tasks and selects active tasks based on the current time and location.
     */
    fun selectTasks(now: Long, location: Location?) {
        var tempMobileTask: TaskConfig? = null
        var tempWifiTask: TaskConfig? = null

        // Each matching task overwrites earlier picks, so the last match in list order wins each
        // network slot.
        tasks.forEach {
            // For tasks with a geofence, check the geofencing area.
            if (it.hasGeoFence && TaskUtils.isTaskActive(it, now) && location != null) {
                val ga = it.geoFencing.toGeoRegion()
                if (GeoMath.isInside(location.latitude, location.longitude, ga)) {
                    when (it.networkType) {
                        NetworkType2.MOBILE -> tempMobileTask = it
                        NetworkType2.WIFI -> tempWifiTask = it
                        else -> {
                            // Any other network type claims both the mobile and the WiFi slot.
                            tempMobileTask = it
                            tempWifiTask = tempMobileTask
                        }
                    }
                }
            }
            // For tasks without a geofence, select any active task.
            else if (!it.hasGeoFence && TaskUtils.isTaskActive(it, now)) {
                when (it.networkType) {
                    NetworkType2.MOBILE -> tempMobileTask = it
                    NetworkType2.WIFI -> tempWifiTask = it
                    else -> {
                        tempMobileTask = it
                        tempWifiTask = tempMobileTask
                    }
                }
            }

            // Process the selected tasks using the task process handler.
            val mobileCandidate = tempMobileTask
            // The identity check fires only on the iteration that picked this task, so an earlier
            // pick is not handled again on later iterations.
            if (mobileCandidate === it && mobileCandidate is AutoTestTaskConfig) {
                if (mobileCandidate.taskType == TaskType.AutoTestTask) {
                    taskProcessor.handleAutoTestTask(mobileCandidate)
                }
            }
            // Event tasks are handled on every pass, whether or not they are active or inside
            // their geofence.
            if (it.taskType == TaskType.EventTask) {
                taskProcessor.handleEventTask(it)
            }

        }
        // Both slots are replaced in full, so a task that no longer matches is dropped even when
        // nothing replaces it.
        mobileTask = tempMobileTask
        wifiTask = tempWifiTask

    }

    /**
     * Saves a single task via the data helper.
     */
    fun saveTask(task: TaskConfig) {
        NetPerformMonitor.getTrafficDatabase().saveSchedTaskWithState(
            task.taskType.toString(),
            task.name,
            task.taskId,
            task.startTime,
            task.endTime,
            task.jsonData.toString(),
            task.state
        )
    }

    /**
     * Appends a diagnostic dump of the active tasks to the provided StringBuilder.
     */
    fun dumpTasks(sb: StringBuilder) {
        // Failures are reported, not thrown; sb may then hold a partial dump.
        try {
            val tasks = getActiveTasks(SystemInfo.getCurrentTime())
            if (tasks.isNotEmpty()) {
                sb.append("runTasks{")
                sb.append("v{2}")
                var count = 0
                tasks.forEach { task ->
                    sb.append("e")
                    // Entries are numbered from 0, for example e0{id|state}e1{id|state}.
                    sb.append(count++)
                    sb.append("{")
                    sb.append(task.taskId)
                    sb.append("|")
                    sb.append(task.state)
                    sb.append("}")
                }
                sb.append("}")
            }
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    companion object TaskPersister {
        /**
         * Saves multiple tasks via the data helper. Each task is persisted along with its type, name,
         * id, start time, end time, and JSON data.
         *
         * Note: the task state is not stored here.
         */
        fun saveTasks(taskConfigs: List<TaskConfig>) {
            // One failing save stops the remaining tasks; tasks saved before it stay saved.
            try {
                taskConfigs.forEach { taskConfig ->
                    NetPerformMonitor.getTrafficDatabase().saveSchedTask(
                        taskConfig.taskType.toString(),
                        taskConfig.name,
                        taskConfig.taskId,
                        taskConfig.startTime,
                        taskConfig.endTime,
                        taskConfig.jsonData.toString()
                    )
                }
            } catch (e: Exception) {
                NetPerformMonitor.reportError(e)
            }
        }
    }
}
