/*
 * Running seconds and unit totals for one call direction, summed field by field by add.
 */
package com.tm.monitoring.usage;

public class TrafficCounter {
    long durationSum = 0;
    long unitSum = 0;

    public long getDurationSum() {
        return durationSum;
    }

    public void add(TrafficCounter entry) {
        durationSum += entry.durationSum;
        unitSum += entry.unitSum;
    }
}
