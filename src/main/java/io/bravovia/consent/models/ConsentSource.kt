package io.bravovia.consent.models

/**
 * Where a consent was given: the app's own pages, Bravovia's dialog, or the server's copy.
 */
enum class ConsentSource {
    APP,
    DIALOG,
    REMOTE
}
