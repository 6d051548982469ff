package io.bravovia.identifier

enum class IdentifierType {
    AMAZON,
    UUID
}
