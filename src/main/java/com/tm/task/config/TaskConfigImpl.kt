/*
 * Holds one task's configuration as a data class implementing TaskConfig. Every property has a
 * default, so an empty instance can be built, and only state can change after construction.
 */
package com.tm.task.config

import org.json.JSONObject

data class TaskConfigImpl(
    override val jsonData: JSONObject = JSONObject(),
    override val taskType: TaskConfig.TaskType = TaskConfig.TaskType.Unknown,
    override val name: String = "",
    override val taskId: String = "",
    override val networkType: TaskConfig.NetworkType2 = TaskConfig.NetworkType2.UNKNOWN,
    override val startTime: Long = 0L,
    override val endTime: Long = 0L,
    val txInterval: Int = 0,
    override var state: Int = 0,
    override val geoFencing: GeoFencingElement = GeoFencingElement(),
    val taskRule: TaskRule? = null,
    override val actionElement: ActionElement? = null
) : TaskConfig {
    /**
     * Returns txInterval as stored, without any unit conversion.
     */
    override fun getTxIntervalMs(): Int = txInterval

    /**
     * Exposes taskRule as the schedule, which is null when no rule was given.
     */
    override fun getSchedule(): TaskRule? = taskRule
}
