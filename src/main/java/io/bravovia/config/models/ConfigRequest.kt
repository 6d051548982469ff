/*
 * Describes a configuration request body: client, device, network, identifier and its type, plus
 * the adapters in use.
 */
package io.bravovia.config.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.identifier.IdentifierType
import io.bravovia.models.ClientInfo
import io.bravovia.models.DeviceInfo
import io.bravovia.models.DeviceNetwork
import io.bravovia.models.Extras

/**
 * All top-level properties are non-null, so the generated adapter fails on any missing or null
 * one.
 */
@JsonClass(generateAdapter = true)
data class ConfigRequest(
    @Json(name = "adapters")
    val adapters: List<Adapter>,

    @Json(name = "asset")
    val asset: String,

    @Json(name = "client")
    val client: ClientInfo,

    @Json(name = "device")
    val device: DeviceInfo,

    @Json(name = "network")
    val network: DeviceNetwork,

    @Json(name = "uid")
    val uid: String,

    @Json(name = "uidType")
    val uidType: IdentifierType,

    @Json(name = "version")
    val version: String
) {

    /**
     * Only id is required; extras and version may be null or absent in the JSON.
     */
    @JsonClass(generateAdapter = true)
    data class Adapter(
        @Json(name = "extras")
        val extras: Extras?,

        @Json(name = "id")
        val id: String,
        
        @Json(name = "version")
        val version: String?
    )
}
