/*
 * Maps how a test was started to a numeric code and a config string. fromConfigValue returns
 * USER_INITIATED for any string that matches no entry.
 */
package com.tm.speedtest.trigger

import kotlin.jvm.JvmStatic

/** How a test was initiated. */
enum class TestTrigger(private val code: Int, private val configValue: String) {
    USER_INITIATED(0, "manual"),
    AUTOMATIC(1, "automatic");

    companion object {
        @JvmStatic
        fun fromConfigValue(configValue: String): TestTrigger {
            return values().firstOrNull { it.configValue == configValue } ?: USER_INITIATED
        }
    }

    fun getConfigValue(): String = configValue

    fun getCode(): Int = code
}
