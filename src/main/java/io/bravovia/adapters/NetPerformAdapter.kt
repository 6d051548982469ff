/*
 * Connects the TelveDor SDK to the consent adapter lifecycle: initialization creates and
 * initializes an instance from the apiKey extra, and start and stop call the SDK's static controls
 * with logging callbacks.
 */
package io.bravovia.adapters

import android.content.Context
import com.telvedor.TelveDor
import io.bravovia.BravoviaLog
import io.bravovia.models.Extras
import io.bravovia.networks.ConsentNetworkAdapter
import io.bravovia.networks.iab.TcfConfig

public class NetPerformAdapter : ConsentNetworkAdapter(
    identifier = "netperform",
    name = "NetPerform",
    version = "8.0.3"
) {
    override val tcfConfig: TcfConfig = NetPerformTcfConfig

    override suspend fun onInitialize(context: Context, extras: Extras) {
        // Throws IllegalArgumentException if the extras carry no apiKey, which aborts
        // initialization before the SDK is built.
        val apiKey = requireNotNull(extras.getString(KEY_API))
        val sdk = TelveDor(context, apiKey)
        sdk.init()
    }

    override suspend fun onStart(context: Context) {
        TelveDor.start {
            BravoviaLog.d("NetPerform SDK started")
        }
    }

    override suspend fun onStop(context: Context) {
        // Stopping before initialization does nothing.
        if (!isInitialized) {
            return
        }
        TelveDor.stop {
            BravoviaLog.d("NetPerform SDK stopped")
        }
    }

    companion object {
        private const val KEY_API: String = "apiKey"
    }
}
