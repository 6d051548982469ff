package io.bravovia.networks

import android.content.Context
import io.bravovia.models.Extras

/**
 * A data SDK that Bravovia can mediate.
 */
interface NetworkAdapter {
    val id: String
    val name: String
    val version: String?

    /**
     * The extras this adapter sends with the config request.
     */
    suspend fun getExtras(context: Context): Extras?
}
