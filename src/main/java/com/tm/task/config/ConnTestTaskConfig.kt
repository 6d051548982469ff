/*
 * Adds a connection-test interval and a GPS flag to a TaskConfigImpl and forwards every TaskConfig
 * member to it.
 */
package com.tm.task.config

class ConnTestTaskConfig(
        private val connTestInterval: Long,
        val isGpsLocationEnabled: Boolean,
        private val config: TaskConfigImpl
) : TaskConfig by config {

    fun getConnTestInterval(): Long = connTestInterval

    /**
     * Only a positive interval counts: 0 or -5 give false, and 30000 gives true.
     */
    fun hasConnTestInterval(): Boolean = connTestInterval > 0

    fun isConnTestGpsLocationEnabled(): Boolean = isGpsLocationEnabled

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnTestTaskConfig) return false

        if (connTestInterval != other.connTestInterval) return false
        if (isGpsLocationEnabled != other.isGpsLocationEnabled) return false
        if (config != other.config) return false

        return true
    }

    /**
     * Combines the interval, the GPS flag (1 or 0) and the wrapped config in the order equals
     * checks them, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = connTestInterval.hashCode()
        result = 31 * result + (if (isGpsLocationEnabled) 1 else 0)
        result = 31 * result + config.hashCode()
        return result
    }

    override fun toString(): String {
        return "ConnTestTaskConfig(connTestInterval=$connTestInterval, " +
                "isConnTestGpsLocationEnabled=$isGpsLocationEnabled, " +
                "config=$config)"
    }
}
