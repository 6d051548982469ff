/*
 * Converts DeviceNetwork to and from a JSON object with the keys type and vpn using Moshi. Unlike
 * the DeviceInfo adapter, it makes no missing-property or null checks: an absent key simply leaves
 * that property null. Unknown keys are skipped.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.bravovia.net.NetworkType

class DeviceNetworkJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceNetwork>() {
    private val options: JsonReader.Options = JsonReader.Options.of("type", "vpn")

    private val nullableNetworkTypeAdapter: JsonAdapter<NetworkType?> =
            moshi.adapter<NetworkType?>(NetworkType::class.java, emptySet(), "type")

    /**
     * javaObjectType requests the boxed Boolean, whose Moshi adapter accepts JSON null.
     * Boolean::class.java would request the primitive boolean instead.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter<Boolean?>(Boolean::class.javaObjectType,
            emptySet(), "vpn")

    override fun fromJson(reader: JsonReader): DeviceNetwork {
        reader.beginObject()
        var type: NetworkType? = null
        var vpn: Boolean? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = nullableNetworkTypeAdapter.fromJson(reader)
                1 -> vpn = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // For example, {"vpn":null,"extra":[1,2]} reads vpn as null, skips extra
                    // together with its array, and leaves type unset, giving DeviceNetwork(null,
                    // null).
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceNetwork(
                type = type,
                vpn = vpn
        )
    }

    /**
     * Both names are written on every call, and any null property is passed straight to its
     * nullable adapter.
     */
    override fun toJson(writer: JsonWriter, network: DeviceNetwork?) {
        if (network == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableNetworkTypeAdapter.toJson(writer, network.type)
        writer.name("vpn")
        nullableBooleanAdapter.toJson(writer, network.vpn)
        writer.endObject()
    }

    /**
     * The capacity of 35 is 21 characters for the prefix, 13 for DeviceNetwork and 1 for the
     * closing parenthesis.
     */
    override fun toString(): String {
        val total = 35
        val stringBuilder = StringBuilder(total).apply {
            append("GeneratedJsonAdapter(").append("DeviceNetwork").append(')') }
        return stringBuilder.toString() }
}
