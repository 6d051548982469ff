/*
 * Lazily builds one OkHttp client and one Retrofit instance, then turns Retrofit interface types
 * into callable services through createService. The first createService call triggers both builds.
 */
package io.bravovia.network

import io.bravovia.extensions.MOSHI
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal object ApiClient {

    private val clientLazy = lazy {
        OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor)
            .addInterceptor(interceptor)
            .build()
    }

    private val retrofitLazy = lazy {
        Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(MOSHI))
            .baseUrl(System.getProperty("bravovia.url", "https://api.service.example/"))
            .client(httpClient)
            .build()
    }

    private val httpClient: OkHttpClient
        get() = clientLazy.value

    private val retrofit: Retrofit
        get() = retrofitLazy.value

    fun <T : Any> createService(clazz: KClass<T>): T {
        return retrofit.create(clazz.java)
    }
}
