// Stand-in for com.teragence.client (the Teragence client library, not served): the network a test runs on.
// It binds the test's socket to that network; without a network (a loopback host) the socket keeps the default route.
package com.teragence.client;

import android.net.Network;

import java.io.IOException;
import java.net.DatagramSocket;

public class NetworkHandle {
    private final Network network;

    public NetworkHandle(Network network) {
        this.network = network;
    }

    public void bindSocket(DatagramSocket socket) throws IOException {
        if (network != null) {
            network.bindSocket(socket);
        }
    }
}
