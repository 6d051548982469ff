/*
 * Contract for resolving a network handle toward an address, with a 5G flag.
 */
package network;

import com.teragence.client.NetworkHandle;

import java.net.InetAddress;

public interface NetworkProvider {
    NetworkHandle getNetwork(InetAddress address, boolean force5G);
}
