/*
 * Converts ClientFeatures to and from a JSON object with Moshi's streaming reader and writer.
 * Reading matches each name against a fixed option table and keeps each value in a nullable local.
 * The object is built only after the closing brace, so the order of fields in the input does not
 * matter. Writing emits the four fields in a fixed order through one Boolean adapter.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClientFeaturesJsonAdapter(moshi: Moshi) : JsonAdapter<ClientFeatures>() {

    /**
     * The index order here must match the when branches in fromJson, from 0 for androidx to 3 for
     * gpsLocation.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "androidx", "backgroundLocation", "coarseLocation", "gpsLocation"
    )
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java, emptySet(), "androidx"
    )

    override fun fromJson(reader: JsonReader): ClientFeatures? {
        reader.beginObject()
        var androidx: Boolean? = null
        var backgroundLocation: Boolean? = null
        var coarseLocation: Boolean? = null
        var gpsLocation: Boolean? = null

        while (reader.hasNext()) {
            // An unknown name gives -1, and its name and value are skipped. A JSON null for a
            // known name throws rather than leaving the field unset.
            when (reader.selectName(options)) {
                0 -> androidx = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("androidx", "androidx", reader)
                1 -> backgroundLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("backgroundLocation", "backgroundLocation", reader)
                2 -> coarseLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coarseLocation", "coarseLocation", reader)
                3 -> gpsLocation = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gpsLocation", "gpsLocation", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A key absent from the object leaves its local null and throws a missing-property error.
        // If a key appears twice, the last value read wins.
        return ClientFeatures(
            androidx ?: throw Util.missingProperty("androidx", "androidx", reader),
            backgroundLocation ?: throw Util.missingProperty("backgroundLocation", "backgroundLocation", reader),
            coarseLocation ?: throw Util.missingProperty("coarseLocation", "coarseLocation", reader),
            gpsLocation ?: throw Util.missingProperty("gpsLocation", "gpsLocation", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ClientFeatures?) {
        // A null value is rejected here, and wrapping the adapter with nullSafe() writes JSON null
        // instead.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("androidx")
        booleanAdapter.toJson(writer, value.androidx)
        writer.name("backgroundLocation")
        booleanAdapter.toJson(writer, value.backgroundLocation)
        writer.name("coarseLocation")
        booleanAdapter.toJson(writer, value.coarseLocation)
        writer.name("gpsLocation")
        booleanAdapter.toJson(writer, value.gpsLocation)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(36)
          .append("GeneratedJsonAdapter(")
          .append("ClientFeatures")
          .append(')')
          .toString()
    }
}
