package com.tm.consent;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import com.tm.timeutil.DateUtil;
import com.tm.service.TrafficCounters;

public class DayBucketing {

    /**
     * Bucket traffic by day. If a traffic counter entry is missing for a day, an empty counter is used.
     * @param dayOfYearToTraffic A mapping from the day of year to traffic counters.
     * @return A mapping from time in milliseconds to the traffic counters of that day.
     */
    public static TreeMap<Long, TrafficCounters> bucketByDay(Map<Integer, TrafficCounters> dayOfYearToTraffic, long tsStart, long tsStop) {
        TreeMap<Long, TrafficCounters> data = new TreeMap<>();
        long dayTracker = DateUtil.startOfDay(tsStart);
        Calendar calendarTracker = Calendar.getInstance();
        calendarTracker.setTimeInMillis(dayTracker);
        while(dayTracker < tsStop) {
            TrafficCounters counters = dayOfYearToTraffic.get(calendarTracker.get(Calendar.DAY_OF_YEAR));
            if (counters == null) {
                counters = new TrafficCounters();
            }
            data.put(calendarTracker.getTimeInMillis(), counters);
            // Adds a calendar day rather than a fixed 24 hours, so keys stay aligned on day starts
            // in the default time zone.
            calendarTracker.add(Calendar.DAY_OF_YEAR, 1);
            dayTracker = calendarTracker.getTimeInMillis();
        }
        return data;
    }

}
