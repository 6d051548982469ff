/*
 * Reads and writes ConsentData as a JSON object keyed date, granted, iabString and source, with
 * each value handled by an adapter from the Moshi instance. fromJson tracks which of date,
 * iabString and source appeared in a bit mask, then picks either the primary constructor or a
 * reflective one that fills in defaults. toJson always writes the four keys in that fixed order.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class ConsentDataJsonAdapter(moshi: Moshi) : JsonAdapter<ConsentData>() {

  private val options: JsonReader.Options = JsonReader.Options.of("date", "granted", "iabString",
      "source")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "date")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "granted")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "iabString")

  private val nullableConsentSourceAdapter: JsonAdapter<ConsentSource?> =
      moshi.adapter(ConsentSource::class.java, emptySet(), "source")

  /**
   * Looked up by reflection on the first call that needs it and then cached. Concurrent first
   * calls may each look it up, and any of the results works.
   */
  @Volatile
  private var constructorRef: Constructor<ConsentData>? = null

  override fun fromJson(reader: JsonReader): ConsentData {
    var date: Date? = null
    var granted: Boolean? = null
    var iabString: String? = null
    var source: ConsentSource? = null
    // Starts with every bit set. Reading date, iabString or source clears bit 0, 2 or 3, so a bit
    // still set marks a parameter absent from the JSON. Bit 1 is never cleared because granted is
    // required instead.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for date is rejected here, whereas a missing date is left to the
          // constructor default through the mask.
          date = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> granted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("granted",
            "granted", reader)
        2 -> {
          iabString = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          source = nullableConsentSourceAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff2 has bits 0, 2 and 3 cleared, so every defaultable field was present and the
    // primary constructor is called directly. Example: with only date and granted present the mask
    // is 0xfffffffe, which takes the else branch.
    if (mask0 == 0xfffffff2.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return ConsentData(
          date = date as Date,
          granted = granted ?: throw Util.missingProperty("granted", "granted", reader),
          iabString = iabString,
          source = source
      )
    } else {
      // Uses the synthetic constructor whose Int mask marks the parameters to default and whose
      // trailing marker argument is passed as null.
      val localConstructor = this.constructorRef ?:
          ConsentData::class.java.getDeclaredConstructor(Date::class.java, Boolean::class.java,
          String::class.java, ConsentSource::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          date,
          granted ?: throw Util.missingProperty("granted", "granted", reader),
          iabString,
          source,
          mask0,
          null
      )
    }
  }

  /**
   * A null ConsentData is refused instead of being written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: ConsentData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    dateAdapter.toJson(writer, value_.date)
    writer.name("granted")
    booleanAdapter.toJson(writer, value_.granted)
    writer.name("iabString")
    nullableStringAdapter.toJson(writer, value_.iabString)
    writer.name("source")
    nullableConsentSourceAdapter.toJson(writer, value_.source)
    writer.endObject()
  }

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ConsentData").append(')') }
}
