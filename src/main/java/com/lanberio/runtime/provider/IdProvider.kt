package com.lanberio.runtime.provider

/**
 * Interface for generating IDs.
 */
interface IdProvider {
    fun getId(): Int
}
