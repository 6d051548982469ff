/*
 * Reads and writes Network as a JSON object with the keys "extras" and "id", handing each value to
 * an adapter obtained from the supplied Moshi. fromJson scans the object once and records in a bit
 * mask whether the defaulted extras field appeared. If it did, it calls the Network constructor
 * directly. If not, it uses Kotlin's synthetic defaults constructor, which is found by reflection
 * and cached. toJson always writes both keys in a fixed order and refuses a null value.
 */
package io.bravovia.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.bravovia.models.Extras
import java.lang.reflect.Constructor

internal class NetworkJsonAdapter(moshi: Moshi) : JsonAdapter<Network>() {
  private val options: JsonReader.Options = JsonReader.Options.of("extras", "id")

  private val extrasAdapter: JsonAdapter<Extras> = moshi.adapter(Extras::class.java, emptySet(),
      "extras")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Cached defaults constructor. It is volatile so that a lookup done on one thread is visible to
   * others; two threads racing only repeat the same lookup.
   */
  @Volatile
  private var constructorRef: Constructor<Network>? = null

  override fun fromJson(reader: JsonReader): Network {
    var extras: Extras? = null
    var id: String? = null
    // A set bit means that parameter was not seen. Bit 0 stands for extras, the only defaulted
    // parameter, so starting at -1 marks it absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A JSON null for extras is rejected rather than replaced by the default.
            extras = extrasAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extras",
                "extras", reader)
            // Clearing bit 0 marks extras as supplied, so mask0 becomes 0xfffffffe (-2).
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        // If "id" repeats, the later value wins; id has no default, so the mask does not track it.
        1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals -2 exactly when extras was read. A missing id is caught separately on both
    // paths.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return Network(
          extras = extras as Extras,
          id = id ?: throw Util.missingProperty("id", "id", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Network> = this.constructorRef ?:
          Network::class.java.getDeclaredConstructor(Extras::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // Bit 0 still set tells the synthetic constructor to substitute Extras() for the null
      // extras; the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          extras,
          id ?: throw Util.missingProperty("id", "id", reader),
          mask0,
          null
      )
    }
  }

  /**
   * The parameter is nullable only because the JsonAdapter signature requires it; a null value
   * throws.
   */
  override fun toJson(writer: JsonWriter, value_: Network?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("extras")
    extrasAdapter.toJson(writer, value_.extras)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Network)"
}
