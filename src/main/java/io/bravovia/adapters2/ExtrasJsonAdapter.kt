/*
 * Converts Extras to and from a JSON object by handing it to a String-keyed map adapter taken from
 * the shared MOSHI instance.
 */
package io.bravovia.adapters2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import io.bravovia.extensions.MOSHI
import io.bravovia.models.Extras
import java.lang.reflect.ParameterizedType

internal class ExtrasJsonAdapter : JsonAdapter<Extras>() {
    /**
     * Built on first use, then reused for every read and write.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any>> by lazy {
        val type: ParameterizedType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        MOSHI.adapter(type)
    }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): Extras {
        val result = Extras()
        // A JSON null yields an empty Extras rather than null.
        mapAdapter.fromJson(reader)?.let(result::putAll)
        return result
    }

    override fun toJson(writer: JsonWriter, value: Extras?) {
        mapAdapter.toJson(writer, value)
    }
}
