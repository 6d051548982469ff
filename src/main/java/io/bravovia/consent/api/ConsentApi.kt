package io.bravovia.consent.api

import io.bravovia.api.models.Response
import io.bravovia.consent.models.ConsentRequest
import io.bravovia.consent.models.ConsentSettings
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * An interface that defines all of the consent API endpoints.
 */
internal interface ConsentApi {

    /**
     * This endpoint is used to update the consent for a specific asset.
     *
     * @param request the [ConsentRequest].
     */
    @POST("consent/update")
    suspend fun postUpdate(
        @Body request: ConsentRequest
    ): Response<Any?>

    /**
     * This endpoint is used to get the saved consent settings.
     *
     * @param asset the asset key.
     * @param locale the locale.
     * @return a [Response] holding the [ConsentSettings].
     */
    @GET("consent/settings")
    suspend fun getSettings(
        @Query("asset") asset: String,
        @Query("locale") locale: String
    ): Response<ConsentSettings?>
}
