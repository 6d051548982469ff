/*
 * Lets an object write its own entries into a builder, which putObject nests under a key.
 */
package com.tm.json

interface JsonWritable {
    fun writeJson(b: JsonBuilder)
}
