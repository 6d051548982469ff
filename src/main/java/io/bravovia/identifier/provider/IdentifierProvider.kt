/*
 * Declares a suspending source that resolves an Identifier from a Context, or null.
 */
package io.bravovia.identifier.provider

import android.content.Context

import io.bravovia.identifier.Identifier

interface IdentifierProvider {
  suspend fun fetchIdentifier(context: Context): Identifier?
}
