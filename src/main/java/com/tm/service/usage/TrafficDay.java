package com.tm.service.usage;

import com.tm.service.TrafficCounters;

/**
 * Mobile and Wi-Fi traffic of one day (or of a period summed from days).
 */
public class TrafficDay {
    private final long timestamp;
    private final TrafficCounters traffic;

    TrafficDay(long timestamp, TrafficCounters traffic) {
        this.timestamp = timestamp;
        this.traffic = traffic;
    }

    /**
     * @return the start of the day
     */
    long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the traffic counters of the day (mobile and Wi-Fi)
     */
    public TrafficCounters getTraffic() {
        return traffic;
    }
}
