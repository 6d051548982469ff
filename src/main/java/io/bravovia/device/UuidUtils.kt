package io.bravovia.device

import java.util.UUID
import kotlin.text.Regex

class UuidUtils private constructor() {
    companion object {
        @JvmField
        val instance = UuidUtils()

        /**
         * Needs at least one zero, so a string of only dashes returns false.
         */
        private val zeroUuidRegex = Regex("^[0]+$")
    }

    fun generateUuid(): String {
        // A random UUID, 36 characters including dashes.
        return UUID.randomUUID().toString()
    }

    // True when the value consists only of zeros, ignoring dashes
    fun isZeroUuid(value: String): Boolean {
        return value.replace("-", "").matches(zeroUuidRegex)
    }
}
