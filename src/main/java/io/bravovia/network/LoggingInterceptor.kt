/*
 * Sends OkHttp request and response logging, including headers and bodies, to BravoviaLog's
 * verbose output.
 */
package io.bravovia.network

import io.bravovia.BravoviaLog
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

private fun logMessage(message: String) {
    BravoviaLog.v(message)
}

internal val interceptor: Interceptor = HttpLoggingInterceptor(::logMessage).apply {
    level = HttpLoggingInterceptor.Level.BODY
}
