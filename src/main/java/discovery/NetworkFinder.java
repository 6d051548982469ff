package discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.teragence.client.NetworkHandle;

import java.net.InetAddress;

/**
 * Finds the network a test to an address runs on: a loopback address needs none; when the test must run on
 * the mobile network (5G) a cellular network with internet, else the active network. Null when there is none.
 */
public class NetworkFinder {
    public static NetworkHandle find(Context context, InetAddress address, boolean useNetwork5G) {
        if (address.isLoopbackAddress()) {
            return new NetworkHandle(null);
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        if (useNetwork5G) {
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return new NetworkHandle(network);
                }
            }
            return null;
        }
        Network active = manager.getActiveNetwork();
        return active == null ? null : new NetworkHandle(active);
    }
}
