/*
 * Builds a Moshi adapter for ConsentSource that reads unknown names and JSON null as null instead
 * of failing.
 */
package io.bravovia.adapters2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapters.EnumJsonAdapter
import io.bravovia.consent.models.ConsentSource

@Suppress("unused")
object ConsentSourceAdapters {

    fun consentSourceAdapter(): JsonAdapter<ConsentSource> =
        EnumJsonAdapter.create(ConsentSource::class.java).withUnknownFallback(null).nullSafe()
}
