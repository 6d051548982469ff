/*
 * Contract for reading the current network operator, country, type and connectivity, and for
 * measuring throughput.
 */
package device;

import throughput.Throughput;

public interface TelephonyInfo {
    String getOperatorName();
    Throughput measureThroughput(final boolean allInterfaces, final int intervalMs);
    String getNetworkType();
    String getOperatorCode();
    boolean isConnected();
    String getCountryIso();
}
