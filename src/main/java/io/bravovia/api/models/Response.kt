/*
 * Generic envelope holding an optional error, an optional result of type T, and a success flag
 * that defaults to false.
 */
package io.bravovia.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class Response<T>(
    @Json(name = "error") val error: Any? = null,
    @Json(name = "result") val result: T? = null,
    @Json(name = "success") val success: Boolean = false
)
