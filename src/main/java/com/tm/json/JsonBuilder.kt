/*
 * Collects ordered key/value pairs and serialises them through JsonStringer into a brace-delimited
 * text, not standard JSON, where each entry is the key followed by its value in braces. Nested
 * JsonBuilders become nested brace groups, and JsonWritable objects write themselves into a fresh
 * builder. Collections are either repeated under one key or joined into one delimited string. Keys
 * may repeat, and entries stay in insertion order without merging.
 */
package com.tm.json

import com.tm.timeutil.DateUtil
import java.util.LinkedList

class JsonBuilder {
    /**
     * Insertion order is preserved and duplicate keys are allowed, which putArray relies on to
     * repeat one element key.
     */
    private val entries = LinkedList<Pair<*, *>>()

    fun putString(key: String, s: String?): JsonBuilder {
        addEntry(key, s)
        return this
    }

    fun putBoolean(key: String, z: Boolean): JsonBuilder {
        addEntry(key, z)
        return this
    }

    fun putLong(key: String, l: Long): JsonBuilder {
        addEntry(key, l)
        return this
    }

    fun putDouble(key: String, d: Double): JsonBuilder {
        addEntry(key, d)
        return this
    }

    fun putInt(key: String, i: Int): JsonBuilder {
        addEntry(key, i)
        return this
    }

    fun putJsonObject(key: String, value: JsonBuilder?): JsonBuilder {
        addEntry(key, value)
        return this
    }

    fun putAll(element: JsonBuilder): JsonBuilder {
        // The other builder's pairs are copied into this list; later additions to it are not seen
        // here, but nested builder values are shared.
        addAllEntries(element.entries)
        return this
    }

    fun putObject(key: String, element: JsonWritable): JsonBuilder {
        // The element writes into its own builder, so its entries nest under key instead of
        // merging into this one.
        val b: JsonBuilder = JsonBuilder()
        element.writeJson(b)
        addEntry(key, b)
        return this
    }

    fun putDelimitedBuilder(key: String, value: DelimitedBuilder): JsonBuilder {
        addEntry(key, value)
        return this
    }

    fun putEncodedLong(key: String, l: Long): JsonBuilder {
        // The timestamp is stored as DateUtil's descriptive string, not as a number.
        putString(key, DateUtil.describeTimestamp(l))
        return this
    }

    fun putArray(elementKey: String, collection: Collection<JsonWritable>?): JsonBuilder {
        // A null collection adds nothing. Each element becomes its own entry under elementKey,
        // e.g. key d with two items writes d{...}d{...}.
        if (collection != null) {
            for (d in collection) {
                putObject(elementKey, d)
            }
        }
        return this
    }

    fun putNestedArray(
        rootKey: String,
        elementKey: String,
        collection: Collection<JsonWritable>?
    ): JsonBuilder {
        // Example: rootKey r, elementKey e and two items give r{e{...}e{...}}; a null collection
        // gives r{}.
        putJsonObject(rootKey, JsonBuilder().putArray(elementKey, collection))
        return this
    }

    fun <X> putMapped(
        rootKey: String,
        collection: Collection<X>?,
        mapper: ItemMapper<X>
    ): JsonBuilder {
        // The entries of each mapped builder are merged flat into one nested object; a null or
        // empty collection still writes rootKey with an empty group.
        val b: JsonBuilder = JsonBuilder()
        if (collection != null) {
            for (`object` in collection) {
                b.putAll(mapper.mapTo(`object`))
            }
        }
        putJsonObject(rootKey, b)
        return this
    }

    fun putJoined(key: String, values: Collection<*>): JsonBuilder {
        // Example: [1, true, "x"] gives key{1#1#x}, because DelimitedBuilder writes booleans as 1
        // or 0.
        return putJoined(key, "#", values)
    }

    fun putJoined(
        key: String,
        delimiter: String,
        values: Collection<*>
    ): JsonBuilder {
        val b: DelimitedBuilder = DelimitedBuilder(delimiter)
        b.appendAll(values)
        addEntry(key, b)
        return this
    }

    override fun toString(): String {
        // Any exception during serialisation yields an empty string instead of propagating.
        try {
            val s = JsonStringer()
            writeTo(s)
            return s.toString()
        } catch (e: Exception) {
            return ""
        }
    }

    fun writeTo(s: JsonStringer) {
        for (e in entries) {
            // Keys are appended raw without escaping, and only the value goes through writeValue.
            // The cast holds because addEntry accepts only String keys.
            s.appendRaw(e.first as String).writeValue(e.second)
        }
    }

    private fun addEntry(key: String, value: Any?) {
        entries.add(Pair(key, value))
    }

    private fun addAllEntries(list: List<Pair<*, *>>) {
        entries.addAll(list)
    }

    /**
     * Joins values with the delimiter, writing Boolean as 1 or 0 and null as the text null; e.g. #
     * with [a, null, false] gives a#null#0.
     */
    @Deprecated("")
    class DelimitedBuilder(private val delimiter: String = "#") {
        private val out: StringBuilder = StringBuilder()
        fun append(value: Any?): DelimitedBuilder {
            var value: Any? = value
            if (value is Boolean) {
                value = if ((value as Boolean)) "1" else "0"
            }
            // A delimiter goes before every value except when nothing has been written yet, so
            // ["", "a"] yields just a, with no leading delimiter.
            if (out.length > 0) {
                out.append(delimiter)
            }
            out.append(value)
            return this
        }

        fun appendAll(elements: Collection<*>): DelimitedBuilder {
            for (o in elements) {
                append(o)
            }
            return this
        }

        override fun toString(): String {
            return out.toString()
        }
    }
}
