/*
 * Converts ClientInfo objects to and from JSON objects with Moshi. Each field is handed to a
 * per-type adapter that is obtained once, from the Moshi instance, when the adapter is
 * constructed. Reading matches field names against a fixed options table and collects the values
 * into local variables. ClientInfo is built only after the closing brace, so missing required
 * fields are detected at the end. Writing emits all six field names in a fixed order.
 */
package io.bravovia.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ClientInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ClientInfo>() {

  /**
   * The order of these names sets the index that selectName returns, and the when branches in
   * fromJson match on that index. For example, "version" is index 4. Inserting or reordering a
   * name therefore means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "appId", "features", "permissions", "requestedPermissions", "version",
      "versionName")
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(String::class.java, emptySet(), "appId")
  private val clientFeaturesAdapter: JsonAdapter<ClientFeatures> =
      moshi.adapter<ClientFeatures>(ClientFeatures::class.java, emptySet(), "features")
  /**
   * One list adapter serves both permissions and requestedPermissions.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java),
          emptySet(), "permissions")
  /**
   * Uses the boxed Long type so that version can hold null.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "version")
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "versionName")

  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("ClientInfo").append(')')
  }

  /**
   * The four required fields (appId, features, permissions, requestedPermissions) throw
   * immediately when present as JSON null, and throw after endObject if they are absent. If a name
   * is repeated, the later value overwrites the earlier one.
   */
  override fun fromJson(reader: JsonReader): ClientInfo {
    var appId: String? = null
    var features: ClientFeatures? = null
    var permissions: List<String>? = null
    var requestedPermissions: List<String>? = null
    var version: Long? = null
    var versionName: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          appId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("appId", "appId", reader)
        }
        1 -> {
          features = clientFeaturesAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("features", "features", reader)
        }
        2 -> {
          permissions = listOfStringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("permissions", "permissions", reader)
        }
        3 -> {
          requestedPermissions = listOfStringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("requestedPermissions", "requestedPermissions", reader)
        }
        // Unlike branches 0 to 3, a JSON null is stored here rather than rejected; an absent field
        // also leaves the value null.
        4 -> version = nullableLongAdapter.fromJson(reader)
        5 -> versionName = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including any nested object or array, so the loop
          // resumes at the next name.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace before construction so the reader is left just past this object.
    reader.endObject()
    // A required field that is still null here never appeared in the input, and missingProperty
    // names it.
    return ClientInfo(
        appId = appId ?: throw Util.missingProperty("appId", "appId", reader),
        features = features ?: throw Util.missingProperty("features", "features", reader),
        permissions = permissions ?: throw Util.missingProperty("permissions", "permissions", reader),
        requestedPermissions = requestedPermissions ?: throw Util.missingProperty("requestedPermissions",
            "requestedPermissions", reader),
        version = version,
        versionName = versionName
    )
  }

  override fun toJson(writer: JsonWriter, value_: ClientInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names are written in the same order as the options table, though fromJson accepts any order
    // because it matches by name.
    writer.beginObject()
    writer.name("appId")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("features")
    clientFeaturesAdapter.toJson(writer, value_.features)
    writer.name("permissions")
    listOfStringAdapter.toJson(writer, value_.permissions)
    writer.name("requestedPermissions")
    listOfStringAdapter.toJson(writer, value_.requestedPermissions)
    writer.name("version")
    nullableLongAdapter.toJson(writer, value_.version)
    writer.name("versionName")
    nullableStringAdapter.toJson(writer, value_.versionName)
    writer.endObject()
  }
}
