package io.bravovia.identifier

/**
 * The device identifier the requests carry.
 */
data class Identifier(
    val id: String,
    val limitAdTracking: Boolean,
    val type: IdentifierType
)
