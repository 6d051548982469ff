/*
 * Writes the brace-delimited text for JsonBuilder: the caller appends a raw key, then writeValue
 * wraps the value in braces. Nested builders recurse through writeTo with a depth counter,
 * booleans become 1 or 0, numbers print as they are and other values are escaped. newLine adds a
 * line break with depth indentation only when indentUnit is non-null.
 */
package com.tm.json

class JsonStringer {
    private val out: StringBuilder = StringBuilder()

    private var indentUnit: String? = null
    private var depth: Int = 0

    fun appendRaw(key: String): JsonStringer {
        out.append(key)
        return this
    }

    fun writeValue(value: Any?): JsonStringer {
        // Example: key a with a nested builder holding b=true yields a{b{1}}.
        openBrace()
        if (value is JsonBuilder) {
            indent()
            newLine()
            value.writeTo(this)
            dedent()
        } else if (value is Boolean) {
            appendBoolean((value as Boolean))
        } else if (value is Number) {
            appendNumber(value as Number)
        } else if (value == null) {
            // A null value becomes the bare text inside braces, e.g. k{null}.
            out.append("null")
        } else {
            appendEscaped(value.toString())
        }
        closeBrace()
        return this
    }

    private fun dedent() {
        depth--
    }

    private fun indent() {
        depth++
    }

    private fun appendNumber(number: Number) {
        out.append(number)
    }

    private fun openBrace() {
        out.append("{")
    }

    private fun closeBrace() {
        out.append("}")
        newLine()
    }

    private fun newLine() {
        val indentUnit: String? = indentUnit
        if (indentUnit != null) {
            out.append("\n")
            var i = 0
            while (i < depth) {
                out.append(indentUnit)
                i++
            }
        }
    }

    private fun appendBoolean(z: Boolean) {
        // Written as 1 or 0, matching DelimitedBuilder.
        out.append(if (z) "1" else "0")
    }

    // Braces delimit values, so they are replaced by markers; control characters become \\u escapes
    private fun appendEscaped(s: String) {
        // Every char is handled; a character outside the BMP arrives as two surrogate chars, both
        // above 31, which are copied unchanged.
        for (i in 0..<s.length) {
            val c = s.get(i)
            if (c == '{') {
                out.append("#\$b1\$#")
            } else if (c == '}') {
                out.append("#\$b2\$#")
            } else if (c <= 31.toChar()) {
                out.append(String.format("\\u%04x", c.code))
            } else {
                out.append(c)
            }
        }
    }

    override fun toString(): String {
        return out.toString()
    }
}
