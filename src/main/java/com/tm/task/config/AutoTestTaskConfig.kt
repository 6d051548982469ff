/*
 * Pairs an optional AutoTestConfig with a TaskConfigImpl and forwards every TaskConfig member to
 * config, including state and the default helpers, so the wrapper and config share one state.
 */
package com.tm.task.config

import com.tm.autotest.AutoTestConfig

class AutoTestTaskConfig(
        private val autoTestConfig: AutoTestConfig?,
        private val config: TaskConfigImpl
) : TaskConfig by config {

    fun getAutoTestConfig(): AutoTestConfig? = autoTestConfig

    /**
     * Equal only when both the nullable auto-test config and the wrapped config match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AutoTestTaskConfig) return false

        if (autoTestConfig != other.autoTestConfig) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        var result = autoTestConfig?.hashCode() ?: 0
        result = 31 * result + config.hashCode()
        return result
    }

    override fun toString(): String {
        return "AutoTestTaskConfig(autoTestConfig=$autoTestConfig, " +
                "config=$config)"
    }
}
