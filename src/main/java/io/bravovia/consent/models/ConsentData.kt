package io.bravovia.consent.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * The user's consent: when it was given, whether it was granted, its IAB TCF string and where it came from.
 */
@JsonClass(generateAdapter = true)
data class ConsentData(
    @Json(name = "date")
    val date: Date = Date(),

    @Json(name = "granted")
    val granted: Boolean,

    @Json(name = "iabString")
    val iabString: String? = null,

    @Json(name = "source")
    val source: ConsentSource? = null
)
