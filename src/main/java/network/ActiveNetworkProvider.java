/*
 * Asks NetworkFinder for a network handle that reaches the given address, using the stored context
 * and the 5G flag.
 */
package network;

import android.content.Context;

import com.teragence.client.NetworkHandle;

import discovery.NetworkFinder;

import java.net.InetAddress;

public class ActiveNetworkProvider implements NetworkProvider {
    private final Context context;

    public ActiveNetworkProvider(Context context) {
        this.context = context;
    }

    @Override
    public NetworkHandle getNetwork(InetAddress address, boolean useNetwork5G) {
        NetworkHandle network = NetworkFinder.find(context, address, useNetwork5G);
        // NetworkException is thrown without a throws clause, so it is unchecked. Callers get
        // either a non-null handle or this exception.
        if (network == null) {
            throw new NetworkException("No network available");
        }
        return network;
    }
}
