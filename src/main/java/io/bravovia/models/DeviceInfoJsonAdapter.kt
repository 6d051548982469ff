/*
 * Converts DeviceInfo to and from a JSON object with eleven fixed keys using Moshi. Reading
 * matches each key against the options table by index and hands its value to a shared string,
 * boolean or int adapter. DeviceInfo is built only after the whole object has been read. Writing
 * emits the same keys in a fixed order. The three delegate adapters are created once from the
 * Moshi instance passed to the constructor and reused on every call.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfo>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson depend on this order. Adding or moving a key means renumbering those branches, and
     * toJson spells the names out separately, so it must be changed as well.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "country", "device", "emulator", "fingerprint", "language", "manufacturer",
                "model", "os", "osRelease", "osVersion", "timezone")

    /**
     * This one string adapter serves all nine string properties, in both directions.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "country")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "emulator")

    /**
     * Int::class.java and Boolean::class.java name the primitive types here, yet fromJson still
     * checks every result for null and turns it into an error.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
            "osVersion")

    /**
     * Each local starts as null to mean "not seen yet". Key order in the input does not matter,
     * and a key that appears twice keeps its last value.
     */
    override fun fromJson(reader: JsonReader): DeviceInfo {
        reader.beginObject()
        var country: String? = null
        var device: String? = null
        var emulator: Boolean? = null
        var fingerprint: String? = null
        var language: String? = null
        var manufacturer: String? = null
        var model: String? = null
        var os: String? = null
        var osRelease: String? = null
        var osVersion: Int? = null
        var timezone: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for any known key ends in an error at once rather than being treated
                // as an absent key.
                0 -> country = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("country", "country", reader)
                1 -> device = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("device", "device", reader)
                2 -> emulator = booleanAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("emulator", "emulator", reader)
                3 -> fingerprint = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("fingerprint", "fingerprint", reader)
                4 -> language = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("language", "language", reader)
                5 -> manufacturer = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("manufacturer", "manufacturer", reader)
                6 -> model = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("model", "model", reader)
                7 -> os = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("os", "os", reader)
                8 -> osRelease = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("osRelease", "osRelease", reader)
                9 -> osVersion = intAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("osVersion", "osVersion", reader)
                10 -> timezone = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("timezone", "timezone", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name unconsumed, so the name and then its
                    // whole value must both be skipped. For example, {"extra":{"a":1}} is passed
                    // over entirely.
                    reader.skipValue()
                }
            }
        }
        // Required properties are checked only after the object is closed. For example,
        // {"os":"Android","extra":1} stores os at index 7, skips extra at -1, and then fails on
        // country, the first check below.
        reader.endObject()
        return DeviceInfo(
                country = country ?: throw Util.missingProperty("country", "country", reader),
                device = device ?: throw
        Util.missingProperty("device", "device", reader),
                emulator = emulator ?: throw
        Util.missingProperty("emulator", "emulator", reader),
                fingerprint = fingerprint ?: throw
        Util.missingProperty("fingerprint", "fingerprint", reader),
                language = language ?: throw
        Util.missingProperty("language", "language", reader),
                manufacturer = manufacturer ?: throw
        Util.missingProperty("manufacturer", "manufacturer", reader),
                model = model ?: throw Util.missingProperty("model", "model", reader),
                os = os ?: throw Util.missingProperty("os", "os", reader),
                osRelease = osRelease ?: throw
        Util.missingProperty("osRelease", "osRelease", reader),
                osVersion = osVersion ?: throw
        Util.missingProperty("osVersion", "osVersion", reader),
                timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader)
        )
    }

    /**
     * Output always lists all eleven keys in the order below, whatever order they were read in.
     */
    override fun toJson(writer: JsonWriter, info: DeviceInfo?) {
        if (info == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        writer.beginObject()
        writer.name("country")
        stringAdapter.toJson(writer, info.country)
        writer.name("device")
        stringAdapter.toJson(writer, info.device)
        writer.name("emulator")
        booleanAdapter.toJson(writer, info.emulator)
        writer.name("fingerprint")
        stringAdapter.toJson(writer, info.fingerprint)
        writer.name("language")
        stringAdapter.toJson(writer, info.language)
        writer.name("manufacturer")
        stringAdapter.toJson(writer, info.manufacturer)
        writer.name("model")
        stringAdapter.toJson(writer, info.model)
        writer.name("os")
        stringAdapter.toJson(writer, info.os)
        writer.name("osRelease")
        stringAdapter.toJson(writer, info.osRelease)
        writer.name("osVersion")
        intAdapter.toJson(writer, info.osVersion)
        writer.name("timezone")
        stringAdapter.toJson(writer, info.timezone)
        writer.endObject()
    }

    /**
     * The capacity of 32 fits the result exactly: 21 characters for the prefix, 10 for DeviceInfo
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String {
        val total = 32
        val stringBuilder = StringBuilder(total).apply {
            append("GeneratedJsonAdapter(").append("DeviceInfo").append(')') }
        return stringBuilder.toString() }
}
