/*
 * Converts ConsentRequest to and from a JSON object keyed asset, consent and uid. It reuses one
 * String adapter for asset and uid and passes the nested consent object to the ConsentData adapter
 * from Moshi. All three fields are required: fromJson rejects an explicit null as soon as it is
 * read, and a missing key once the object ends.
 */
package io.bravovia.consent.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ConsentRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ConsentRequest>() {

  private val options: JsonReader.Options = JsonReader.Options.of("asset", "consent", "uid")

  /**
   * Shared by asset and uid, since both are non-null Strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "asset")

  private val consentDataAdapter: JsonAdapter<ConsentData> =
      moshi.adapter(ConsentData::class.java, emptySet(), "consent")

  override fun fromJson(reader: JsonReader): ConsentRequest {
    var asset: String? = null
    var consent: ConsentData? = null
    var uid: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys not in options are skipped together with their values, so extra fields are ignored.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> asset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset", "asset",
            reader)
        1 -> consent = consentDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("consent",
            "consent", reader)
        2 -> uid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uid", "uid", reader)
      }
    }
    reader.endObject()
    // Any field still null here was absent from the JSON, and missingProperty reports the first
    // such field in constructor order.
    return ConsentRequest(
      asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
      consent = consent ?: throw Util.missingProperty("consent", "consent", reader),
      uid = uid ?: throw Util.missingProperty("uid", "uid", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ConsentRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("consent")
    consentDataAdapter.toJson(writer, value_.consent)
    writer.name("uid")
    stringAdapter.toJson(writer, value_.uid)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ConsentRequest").append(')') }
}
