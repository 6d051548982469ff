package com.tm.service.usage;

import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.NetworkStatsQuery;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.service.TrafficCounters;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Daily device traffic (mobile of one subscription, and Wi-Fi), summed over all uids of the platform's network
 * statistics.
 */
public class TrafficSnapshots {
    private static TrafficSnapshots instance;

    public static synchronized TrafficSnapshots getInstance() {
        if (instance == null) {
            instance = new TrafficSnapshots();
        }
        return instance;
    }

    /**
     * @return one entry per day from the day of start up to end, oldest first
     */
    public List<TrafficDay> getEntries(long start, long end, int subscriptionId) {
        List<TrafficDay> days = new ArrayList<>();
        String subscriberId = getSubscriberId(subscriptionId);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(DateUtil.startOfDay(start));
        while (day.getTimeInMillis() < end) {
            long dayStart = day.getTimeInMillis();
            long dayEnd = Math.min(DateUtil.endOfDay(dayStart), end);
            TrafficCounters counters = new TrafficCounters();
            long[] mobile = queryDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, dayStart, dayEnd);
            counters.mobileRx = mobile[0];
            counters.mobileTx = mobile[1];
            long[] wifi = queryDevice(ConnectivityManager.TYPE_WIFI, "", dayStart, dayEnd);
            counters.wifiRx = wifi[0];
            counters.wifiTx = wifi[1];
            days.add(new TrafficDay(dayStart, counters));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    /**
     * Sums the days that lie in the period from periodStart to periodEnd.
     */
    public static TrafficDay sumEntries(List<TrafficDay> days, long periodStart, long periodEnd) {
        long firstDay = DateUtil.startOfDay(periodStart);
        TrafficCounters sum = new TrafficCounters();
        if (days != null) {
            for (TrafficDay day : days) {
                if (day.getTimestamp() >= firstDay && day.getTimestamp() <= periodEnd) {
                    sum.add(day.getTraffic());
                }
            }
        }
        return new TrafficDay(firstDay, sum);
    }

    private static String getSubscriberId(int subscriptionId) {
        try {
            TelephonyProvider telephony = RuntimeHub.getNetworkProvider().forSubscription(subscriptionId);
            return telephony != null ? telephony.getSubscriberId() : null;
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
            return null;
        }
    }

    private static long[] queryDevice(int networkType, String subscriberId, long start, long end) {
        long[] bytes = new long[]{0L, 0L};
        NetworkStats stats = null;
        try {
            NetworkStatsQuery statsProvider = RuntimeHub.getNetworkStatsProvider();
            stats = statsProvider.querySummary(networkType, subscriberId, start, end);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats != null && stats.hasNextBucket()) {
                if (stats.getNextBucket(bucket)) {
                    bytes[0] += bucket.getRxBytes();
                    bytes[1] += bucket.getTxBytes();
                }
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        } finally {
            if (stats != null) {
                stats.close();
            }
        }
        return bytes;
    }
}
