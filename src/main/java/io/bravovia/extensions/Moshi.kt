package io.bravovia.extensions

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import io.bravovia.adapters2.ConsentSourceAdapters
import io.bravovia.adapters2.ExtrasJsonAdapter
import io.bravovia.consent.models.ConsentSource
import io.bravovia.models.Extras
import java.util.Date

val MOSHI: Moshi = Moshi.Builder()
    .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
    .add(Extras::class.java, ExtrasJsonAdapter())
    .add(ConsentSource::class.java, ConsentSourceAdapters.consentSourceAdapter())
    .build()
