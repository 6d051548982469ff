/*
 * Converts Response<T> to and from a JSON object with the keys "error", "result" and "success". It
 * builds one adapter per field from the given Moshi, using the single type argument supplied for
 * T. fromJson accepts the keys in any order and clears a bit in mask0 for each one it sees. It
 * calls the constructor directly only when all three keys appeared; otherwise it calls the
 * synthetic defaults constructor, which is looked up reflectively once and cached in
 * constructorRef. toJson always writes all three keys.
 */
package io.bravovia.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

internal class ResponseJsonAdapter<T>(moshi: Moshi, types: Array<Type>) : JsonAdapter<Response<T>>() {
  init {
    // types holds the concrete arguments for Response's type parameters. Exactly one is required,
    // because types[0] feeds the result adapter.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("error", "result", "success")

  /**
   * error is decoded without a declared type, so any JSON value is accepted there.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "error")

  private val nullableTAnyAdapter: JsonAdapter<T?> = moshi.adapter(types[0], emptySet(), "result")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "success")

  @Volatile
  private var constructorRef: Constructor<Response<T>>? = null

  override fun fromJson(reader: JsonReader): Response<T> {
    var error: Any? = null
    var result: T? = null
    // This starts at false to match the property default, but the mask, not this value, decides
    // whether the default applies.
    var success: Boolean? = false
    // Bits 0, 1 and 2 stand for error, result and success; a set bit means that key was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // Unlike success, a JSON null for error or result is accepted and stored as null.
            error = nullableAnyAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            result = nullableTAnyAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            // A JSON null for success is rejected instead of falling back to false.
            success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
                "success", reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 (-8) means bits 0 to 2 are all cleared. For example, a body with only "success"
    // gives mask0 = -1 and 0xfffffffb = -5, so the reflective path runs and error and result get
    // their null defaults.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return Response<T>(
          error = error,
          result = result,
          success = success as Boolean
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Response<T>> = this.constructorRef ?:
          (Response::class.java.getDeclaredConstructor(Any::class.java, Any::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<Response<T>>).also {
        // The cast is needed because class literals erase T.
        this.constructorRef = it
      }
      // Absent fields are passed as their initial locals and the mask tells the constructor to use
      // the defaults for them; the final null fills the marker parameter.
      return localConstructor.newInstance(
          error,
          result,
          success,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws; keys are written in the order error, result, success.
   */
  override fun toJson(writer: JsonWriter, value_: Response<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("error")
    nullableAnyAdapter.toJson(writer, value_.error)
    writer.name("result")
    nullableTAnyAdapter.toJson(writer, value_.result)
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Response)"
}
