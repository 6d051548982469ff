/*
 * Creates the ConsentApi service through ApiClient on first use, then returns that instance.
 */
package io.bravovia.consent.api

import io.bravovia.network.ApiClient

internal object ConsentApiProvider {

    private val apiLazy = lazy {
        ApiClient.createService(ConsentApi::class)
    }

    /**
     * Returns the [ConsentApi] instance.
     */
    fun getApi(): ConsentApi = apiLazy.value
}
