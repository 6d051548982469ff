package com.tm.service.usage;

import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;

import com.lanberio.runtime.RuntimeHub;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.monitoring.NetPerformMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-app data usage from the platform's network statistics (API 24+): one bucket per uid, state and roaming
 * state of the queried interval.
 */
public class UsageStatsQuery {

    /**
     * Mobile usage of the given subscriber between start and end.
     */
    List<UsageBucket> collectMobile(long start, long end, String subscriberId) {
        return query(ConnectivityManager.TYPE_MOBILE, subscriberId, start, end, false);
    }

    /**
     * Mobile usage after the last complete query (start) up to now; kept as a synthetic bucket until a later query
     * covers the interval.
     */
    List<UsageBucket> collectMobileSince(long start, long end, String subscriberId) {
        return query(ConnectivityManager.TYPE_MOBILE, subscriberId, start, end, true);
    }

    List<UsageBucket> collectWifi(long start, long end) {
        return query(ConnectivityManager.TYPE_WIFI, "", start, end, false);
    }

    List<UsageBucket> collectWifiSince(long start, long end) {
        return query(ConnectivityManager.TYPE_WIFI, "", start, end, true);
    }

    private static List<UsageBucket> query(int networkType, String subscriberId, long start, long end, boolean synthetic) {
        List<UsageBucket> buckets = new ArrayList<>();
        if (start >= end) {
            return buckets;
        }
        NetworkStats stats = null;
        try {
            stats = RuntimeHub.getNetworkStatsProvider().querySummary(networkType, subscriberId, start, end);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                buckets.add(new UsageBucket(bucket.getUid(), bucket.getStartTimeStamp(), bucket.getEndTimeStamp(),
                        bucket.getRxBytes(), bucket.getTxBytes(), bucket.getRoaming(), bucket.getState(), synthetic));
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        } finally {
            if (stats != null) {
                stats.close();
            }
        }
        return buckets;
    }

    /**
     * Traffic of one uid in an interval. Roaming and state hold the values of {@link NetworkStats.Bucket}.
     */
    public static class UsageBucket implements JsonWritable {
        private final int uid;
        private final long startTs;
        private final long endTs;
        private final long rxBytes;
        private final long txBytes;
        private final int roaming;
        private final int state;
        private final boolean synthetic;

        public UsageBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes, int roaming, int state, boolean synthetic) {
            this.uid = uid;
            this.startTs = startTs;
            this.endTs = endTs;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.roaming = roaming;
            this.state = state;
            this.synthetic = synthetic;
        }

        public int getUid() {
            return uid;
        }

        public long getStartTs() {
            return startTs;
        }

        public long getEndTs() {
            return endTs;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public int getRoaming() {
            return roaming;
        }

        public int getState() {
            return state;
        }

        public boolean isSynthetic() {
            return synthetic;
        }

        @Override
        public void writeJson(JsonBuilder json) {
            json.putEncodedLong("startTs", startTs)
                    .putEncodedLong("endTs", endTs)
                    .putLong("rx", rxBytes)
                    .putLong("tx", txBytes)
                    .putInt("roaming", roaming)
                    .putInt("state", state)
                    .putBoolean("synthetic", synthetic);
        }
    }

    /**
     * Hourly total traffic built from the SDK's own traffic trace, with the display state of the hour.
     */
    public static class HourlyBucket extends UsageBucket {
        private final boolean displayOn;

        HourlyBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes, boolean displayOn) {
            super(uid, startTs, endTs, rxBytes, txBytes, NetworkStats.Bucket.ROAMING_ALL, NetworkStats.Bucket.STATE_ALL, true);
            this.displayOn = displayOn;
        }

        @Override
        public void writeJson(JsonBuilder json) {
            super.writeJson(json);
            json.putBoolean("displayOn", displayOn);
        }
    }
}
