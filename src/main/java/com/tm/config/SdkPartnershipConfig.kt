/*
 * Holds the publisher read from a decoded API key; an empty publisher means the key names none.
 */
package com.tm.config

import org.json.JSONObject

data class SdkPartnershipConfig(
    val publisher: String = ""
) {
    fun hasPublisher(): Boolean = publisher.isNotEmpty()

    companion object {
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): SdkPartnershipConfig {
            val publisher = jsonObject.optString("publisher", "")
            return SdkPartnershipConfig(publisher)
        }
    }
}
