package io.bravovia.networks

import android.content.Context
import io.bravovia.models.Extras
import io.bravovia.networks.iab.TcfConfig

/**
 * A network adapter that is initialised with its config's extras, then started or stopped by the user's consent.
 */
abstract class ConsentNetworkAdapter(
    identifier: String,
    override val name: String,
    override val version: String?
) : NetworkAdapter {

    override val id: String = identifier

    /**
     * The TCF purposes and special features the network needs.
     */
    abstract val tcfConfig: TcfConfig

    var isInitialized: Boolean = false
        private set

    override suspend fun getExtras(context: Context): Extras? = null

    internal suspend fun initialize(context: Context, extras: Extras) {
        onInitialize(context, extras)
        isInitialized = true
    }

    abstract suspend fun onInitialize(context: Context, extras: Extras)

    abstract suspend fun onStart(context: Context)

    abstract suspend fun onStop(context: Context)
}
