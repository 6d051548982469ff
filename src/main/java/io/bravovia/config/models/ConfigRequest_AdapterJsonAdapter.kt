/*
 * Reads and writes a ConfigRequest.Adapter as a JSON object with the keys extras, id and version.
 * Each value goes through an adapter obtained from Moshi in the constructor. Only id is required:
 * it must be present and non-null, while extras and version may be absent or JSON null and then
 * stay null. Unknown keys are skipped on read.
 */
package io.bravovia.config.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import io.bravovia.models.Extras

@OptIn(ExperimentalStdlibApi::class)
class ConfigRequest_AdapterJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigRequest.Adapter>() {
    /**
     * Indices 0 to 2 of these names match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("extras", "id", "version")

    private val nullableExtrasAdapter: JsonAdapter<Extras?> = moshi.adapter(Extras::class.java,
            emptySet(), "extras")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * Same String type as stringAdapter, but held under a nullable type so a null result for
     * version is stored rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "version")

    override fun fromJson(reader: JsonReader): ConfigRequest.Adapter {
        reader.beginObject()
        var extras:Extras? = null
        var id:String? = null
        var version:String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> extras = nullableExtrasAdapter.fromJson(reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                2 -> version = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ConfigRequest.Adapter(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                extras = extras,
                version = version
        )
    }

    /**
     * All three names are written even when extras or version is null; whether a null then appears
     * as JSON null depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, adapter: ConfigRequest.Adapter?) {
        if (adapter == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("extras")
        nullableExtrasAdapter.toJson(writer, adapter.extras)
        writer.name("id")
        stringAdapter.toJson(writer, adapter.id)
        writer.name("version")
        nullableStringAdapter.toJson(writer, adapter.version)
        writer.endObject()
    }

    override fun toString(): String = buildString(capacity = 43) {
        append("GeneratedJsonAdapter(").append("ConfigRequest.Adapter").append(')')
    }
}
