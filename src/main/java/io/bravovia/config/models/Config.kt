/*
 * Holds the parsed configuration: optional consent data, and a list of networks that is empty when
 * the JSON leaves it out.
 */
package io.bravovia.config.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.api.models.Network
import io.bravovia.consent.models.ConsentData

@JsonClass(generateAdapter = true)
data class Config internal constructor(
    @Json(name = "consent")
    val consent: ConsentData? = null,

    @Json(name = "networks")
    val networks: List<Network> = emptyList()
)
