package io.bravovia.consent.models

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.identifier.IdentifierManager

/**
 * An internal data class used to post the user's consent for a specific asset.
 *
 * @property asset the asset key.
 * @property consent a [ConsentData] object.
 * @property uid the device identifier.
 */
@JsonClass(generateAdapter = true)
internal data class ConsentRequest(

    @Json(name = "asset")
    val asset: String,

    @Json(name = "consent")
    val consent: ConsentData,

    @Json(name = "uid")
    val uid: String
) {

    companion object {

        /**
         * A helper method for creating a [ConsentRequest].
         *
         * @param context the application context.
         * @param asset the asset key.
         * @param consent a [ConsentData] object.
         */
        suspend fun create(
            context: Context,
            asset: String,
            consent: ConsentData
        ): ConsentRequest {
            // Suspends while the device identifier is fetched; its id becomes the uid.
            val identifier = IdentifierManager.fetch(context)
            // The consent is passed through unchanged; only uid is added here.
            return ConsentRequest(asset, consent, identifier.id)
        }
    }
}
