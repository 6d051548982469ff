package io.bravovia.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers every Bravovia API call carries.
 */
internal object HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "Bravovia-Android/1.3.4")
                .build()
        )
}
