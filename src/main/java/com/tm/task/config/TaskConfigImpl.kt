package com.tm.task.config

import org.json.JSONObject

data class TaskConfigImpl(
    override val jsonData: JSONObject = JSONObject(),
    override val type: TaskConfig.TaskType = TaskConfig.TaskType.Unknown,
    override val name: String = "",
    override val identifier: String = "",
    override val ratType: TaskConfig.RatType = TaskConfig.RatType.UNKNOWN,
    override val startTs: Long = 0L,
    override val endTs: Long = 0L,
    override val txInterval: Int = 0,
    override var state: Int = 0,
    override val geoFencingElement: GeoFencingElement = GeoFencingElement(),
    override val taskRule: TaskRule? = null,
    override val actionElement: ActionElement? = null
) : TaskConfig
