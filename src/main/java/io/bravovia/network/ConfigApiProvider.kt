/*
 * Caches one ConfigApi, which ApiClient creates on the first getConfigApi call.
 */
package io.bravovia.network

private val apiLazy = lazy { ApiClient.createService(ConfigApi::class) }

internal fun getConfigApi(): ConfigApi {
    return apiLazy.value
}
