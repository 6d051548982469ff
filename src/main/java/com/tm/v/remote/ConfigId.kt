/*
 * Parses a configuration identifier from JSON, and any unusable value becomes -1.
 */
package com.tm.v.remote

import org.json.JSONObject

/**
 * Class stores the configuration identifiers.
 *
 */
class ConfigId constructor(var configId: Long = -1) {
    companion object {
        /**
         * Creates the object from received parameters.
         */
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): ConfigId {
            val retValue = ConfigId()
            jsonObject.run {
                if (has("configId")) {
                    // A non-numeric value falls back to 0 through optLong.
                    retValue.configId = optLong("configId", 0L)
                }
            }
            // A missing key, 0 or a negative number all end as -1; for example, configId 0 becomes
            // -1.
            if (retValue.configId <= 0) {
                retValue.configId = -1
            }
            return retValue
        }
    }
}
