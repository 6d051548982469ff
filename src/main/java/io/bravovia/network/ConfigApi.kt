package io.bravovia.network

import io.bravovia.api.models.Response
import io.bravovia.config.models.Config
import io.bravovia.config.models.ConfigRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Definition of Retrofit endpoint for getting config
 */
internal interface ConfigApi {

    /**
     * Posts the config request
     */
    @POST("config")
    suspend fun postConfig(@Body body: ConfigRequest): Response<Config>
}
