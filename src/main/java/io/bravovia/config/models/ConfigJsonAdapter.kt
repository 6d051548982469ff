/*
 * Reads and writes Config JSON field by field, with one nested adapter per property. fromJson
 * records which keys it has seen in a bit mask. When both keys appear it calls the constructor
 * directly; otherwise it uses the cached Kotlin default-argument constructor, so missing
 * properties take their declared defaults. toJson always writes both keys, including a null
 * consent.
 */
package io.bravovia.config.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.bravovia.api.models.Network
import io.bravovia.consent.models.ConsentData
import java.lang.reflect.Constructor

public class ConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Config>() {
    /**
     * The order of names here sets the selectName results 0 and 1 that are matched below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("consent", "networks")

    private val nullableConsentDataAdapter: JsonAdapter<ConsentData?> =
        moshi.adapter(ConsentData::class.java, emptySet(), "consent")

    private val listOfNetworkAdapter: JsonAdapter<List<Network>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Network::class.java),
        emptySet(), "networks")

    /**
     * Volatile, so a constructor cached by one thread is visible to the others.
     */
    @Volatile
    private var constructorRef: Constructor<Config>? = null

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Config").append(')')
    }

    override fun fromJson(reader: JsonReader): Config {
        var consent: ConsentData? = null
        var networks: List<Network>? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    consent = nullableConsentDataAdapter.fromJson(reader)
                    // The mask starts at -1, with all bits set, and each key that appears clears
                    // its own bit: consent clears bit 0, networks clears bit 1.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // An explicit JSON null for networks is rejected, while a missing key falls
                    // back to the empty default.
                    networks = listOfNetworkAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("networks", "networks", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Seeing both keys leaves 0xfffffffc, so every field is known. If only consent appears,
        // for example, the mask is 0xfffffffe and the default path is taken.
        if (mask0 == 0xfffffffc.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return Config(
                consent = consent,
                networks = networks as List<Network>
            )
        } else {
            @Suppress("DEPRECATION")
            val localConstructor: Constructor<Config> = constructorRef ?:
                    Config::class.java.getDeclaredConstructor(ConsentData::class.java, List::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it
                    }
            // Set mask bits tell the synthetic constructor which parameters get defaults; the
            // trailing null fills the marker parameter.
            return localConstructor.newInstance(
                consent,
                networks,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: Config?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("consent")
        nullableConsentDataAdapter.toJson(writer, value.consent)
        writer.name("networks")
        listOfNetworkAdapter.toJson(writer, value.networks)
        writer.endObject()
    }
}
