/*
 * Receive and transmit rates; SpeedMeter reports them in bytes per second.
 */
package throughput;

public interface Throughput {
    double getRxRate();

    double getTxRate();
}
