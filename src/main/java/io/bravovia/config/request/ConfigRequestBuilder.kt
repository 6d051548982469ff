/*
 * Builds the config request sent for an app: it fetches the device identifier, turns each
 * registered network adapter into an entry, and adds client, device and network details.
 */
package io.bravovia.config.request

import android.content.Context
import io.bravovia.config.models.ConfigRequest
import io.bravovia.identifier.IdentifierManager
import io.bravovia.models.ClientInfo
import io.bravovia.models.DeviceInfo
import io.bravovia.models.DeviceNetwork
import io.bravovia.networks.NetworkAdapter
import io.bravovia.networks.NetworkRegistry

object ConfigRequestBuilder {

    private suspend fun buildAdapter(context: Context, adapter: NetworkAdapter): ConfigRequest.Adapter {
        return ConfigRequest.Adapter(
            extras = adapter.getExtras(context),
            id = adapter.id,
            version = adapter.version
        )
    }

    suspend fun buildRequest(context: Context, appId: String): ConfigRequest {
        // requireNotNull throws IllegalArgumentException when no identifier is returned, so no
        // request is built without a uid.
        val identifier = requireNotNull(IdentifierManager.fetch(context))

        val adapters = mutableListOf<ConfigRequest.Adapter>()
        // Adapters are converted one after another in registry order; an empty registry gives an
        // empty list.
        for (adapter in NetworkRegistry.getAdapters()) {
            adapters += buildAdapter(context, adapter)
        }

        // The appId is sent as the asset, and the request version is a fixed string.
        return ConfigRequest(
            adapters = adapters,
            asset = appId,
            client = ClientInfo.create(context),
            device = DeviceInfo.fromDevice(),
            network = DeviceNetwork.fromContext(context),
            uid = identifier.id,
            uidType = identifier.type,
            version = "1.3.4"
        )
    }

}
