/*
 * Converts ConsentSettings to and from a JSON object with keys allowText, denyText, message and
 * required. fromJson collects values in any key order, then calls the primary constructor, or, if
 * "required" was absent, a defaults constructor found by reflection and cached in constructorRef.
 * A null or missing string field throws.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ConsentSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<ConsentSettings>() {
    /**
     * selectName returns the index of a matched name in this list, so the order here must match
     * the 0 to 3 branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("allowText", "denyText", "message",
            "required")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "allowText")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "required")

    /**
     * Holds the defaults constructor after its first lookup; volatile so other threads see the
     * stored reference. Concurrent first calls may each look it up, and one of them ends up
     * stored.
     */
    @Volatile
    private var constructorRef: Constructor<ConsentSettings>? = null

    override fun fromJson(reader: JsonReader): ConsentSettings {
        var allowText: String? = null
        var denyText: String? = null
        var message: String? = null
        var required: Boolean = false
        // Bit 3 is cleared once "required" is read; a set bit lets the constructor apply its default
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> allowText = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("allowText", "allowText", reader)
                1 -> denyText = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("denyText", "denyText", reader)
                2 -> message = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("message", "message", reader)
                3 -> {
                    required = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("required", "required", reader)
                    // 0xfffffff7 is -9 as an Int; ANDing clears bit 3 (value 8) and leaves every
                    // other bit set.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // Equal only if "required" was seen, so the plain constructor is used; for example, JSON
        // without "required" leaves mask0 at -1 and takes the reflective branch. Missing string
        // fields are reported only after the whole object has been read.
        return if (mask0 == 0xfffffff7.toInt()) {
            ConsentSettings(
                    allowText = allowText ?: throw Util.missingProperty("allowText", "allowText", reader),
                    denyText = denyText ?: throw Util.missingProperty("denyText", "denyText", reader),
                    message = message ?: throw Util.missingProperty("message", "message", reader),
                    required = required
            )
        } else {
            // Synthetic defaults constructor: (fields..., mask, marker)
            val localConstructor = constructorRef ?:
                    ConsentSettings::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it
                    }
            // The mask tells the constructor which arguments to replace with defaults; the
            // trailing null fills the marker parameter.
            localConstructor.newInstance(
                    allowText ?: throw Util.missingProperty("allowText", "allowText", reader),
                    denyText ?: throw Util.missingProperty("denyText", "denyText", reader),
                    message ?: throw Util.missingProperty("message", "message", reader),
                    required,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ConsentSettings?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("allowText")
        stringAdapter.toJson(writer, value_.allowText)
        writer.name("denyText")
        stringAdapter.toJson(writer, value_.denyText)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("required")
        booleanAdapter.toJson(writer, value_.required)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(")
        append("ConsentSettings")
        append(')')
    }
}
