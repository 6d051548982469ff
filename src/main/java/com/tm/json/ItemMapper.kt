/*
 * Converts one item into a JsonBuilder, whose entries putMapped merges into a shared nested
 * object.
 */
package com.tm.json

interface ItemMapper<X> {
    fun mapTo(`object`: X): JsonBuilder
}
