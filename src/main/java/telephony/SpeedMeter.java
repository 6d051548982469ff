/*
 * Estimates receive and transmit rates in bytes per second. It reads TrafficStats byte counters,
 * either totals or mobile only, before and after sleeping for interval milliseconds. Each counter
 * delta is divided by the measured elapsed seconds, and the raw rates are returned unfiltered.
 */
package telephony;

import android.net.TrafficStats;

import throughput.RawThroughput;
import throughput.Throughput;

public class SpeedMeter {
    public static Throughput measure(boolean allInterfaces, int interval) {

        long rxInitial = allInterfaces ? TrafficStats.getTotalRxBytes() : TrafficStats.getMobileRxBytes();
        long txInitial = allInterfaces ? TrafficStats.getTotalTxBytes() : TrafficStats.getMobileTxBytes();

        long initialTime = System.currentTimeMillis();

        try {
            // An interrupt ends the sleep early and is swallowed. The shorter real elapsed time
            // below still keeps the rate consistent.
            Thread.sleep(interval);
        } catch (Exception ignored) {
        }

        // Measured time is used instead of interval, e.g. 1,000,000 bytes over 2000 ms gives
        // 1,000,000 / 2.0 = 500,000 B/s. Zero elapsed time gives NaN for a zero delta, or Infinity
        // for a nonzero one.
        double timeDiff = System.currentTimeMillis() - initialTime;

        long rxDiff = (allInterfaces ? TrafficStats.getTotalRxBytes() : TrafficStats.getMobileRxBytes()) - rxInitial;
        long txDiff = (allInterfaces ? TrafficStats.getTotalTxBytes() : TrafficStats.getMobileTxBytes()) - txInitial;

        return new RawThroughput(
                rxDiff / (timeDiff / 1000),
                txDiff / (timeDiff / 1000)
        );
    }
}
