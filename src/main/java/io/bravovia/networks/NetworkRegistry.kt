package io.bravovia.networks

import io.bravovia.BravoviaLog

/**
 * Finds the adapter classes named in [Network], skipping those absent from the app.
 */
object NetworkRegistry {

    private val found: List<ConsentNetworkAdapter> by lazy {
        Network.values().mapNotNull { network ->
            try {
                Class.forName(network.className).getDeclaredConstructor().newInstance() as ConsentNetworkAdapter
            } catch (e: ClassNotFoundException) {
                BravoviaLog.v("No adapter for ${network.id}")
                null
            }
        }
    }

    fun getAdapters(): List<ConsentNetworkAdapter> = found
}
