/*
 * Reports per-UID received and sent bytes. On API 24 and above, or with stats access allowed,
 * values come from a static snapshot of today's mobile and Wi-Fi usage. That snapshot is built
 * from NetworkStatsQuery and rebuilt only when request timestamps are more than 2 s apart.
 * Otherwise the values come straight from TrafficStats. A ReentrantLock guards the rebuild and
 * every snapshot read, and a UID absent from the snapshot yields -1.
 */
package com.tm.monitoring;

import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.util.SparseArray;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.NetworkStatsQuery;
import com.tm.location.SystemInfo;
import com.tm.timeutil.DateUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Takes a snapshot and provides the current received or sent bytes from apps
 */
public class UidTrafficStats {

    /**
     * Replaced with new arrays on each rebuild, with totals summed across all buckets and both
     * networks.
     */
    private static SparseArray<Long> rxBytesByUid = new SparseArray<>();
    private static SparseArray<Long> txBytesByUid = new SparseArray<>();
    /**
     * Holds the timestamp of the request that caused the last rebuild, not clock time. It starts
     * at 0, so the first cached request rebuilds.
     */
    private static long lastUpdateMillis = 0;
    private static final Lock lock = new ReentrantLock();

    /**
     * Returns the current bytes received by an uid.
     *
     * @param uid
     * @return bytes
     */
    public static Long getRxBytes(final int uid) {
        return getRxBytes(uid, SystemInfo.getCurrentTime());
    }

    /**
     * Returns the bytes received by an uid.
     *
     * @param uid
     * @param tsCurrentRequest
     * @return bytes
     */
    public static Long getRxBytes(final int uid, final long tsCurrentRequest) {
        return getUidBytes(uid, tsCurrentRequest, true);
    }

    /**
     * Returns the current bytes sent by an uid.
     *
     * @param uid
     * @return bytes
     */
    public static Long getTxBytes(final int uid) {
        return getTxBytes(uid, SystemInfo.getCurrentTime());
    }

    /**
     * Returns the bytes sent by an uid.
     *
     * @param uid
     * @param tsCurrentRequest
     * @return bytes
     */
    public static Long getTxBytes(final int uid, final long tsCurrentRequest) {
        return getUidBytes(uid, tsCurrentRequest, false);
    }

    private static Long getUidBytes(final int uid, final long tsCurrentRequest, final boolean isRx) {
        // On the other path TrafficStats gives per-UID counters since boot.
        if (RuntimeHub.getSdkVersion() >= 24
                || NetPerformMonitor.getPhoneStateProvider().isStatsAccessAllowed(false)) {
            return isRx ? getCachedRxBytes(uid, tsCurrentRequest) : getCachedTxBytes(uid,
                    tsCurrentRequest);
        }
        return isRx ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
    }

    private static Long getCachedRxBytes(final int uid, final long tsCurrentRequest) {
        refreshStatsIfStale(tsCurrentRequest);
        lock.lock();
        try {
            // -1 means the UID had no bucket in the current snapshot.
            return rxBytesByUid.get(uid, (long) -1);
        } finally {
            lock.unlock();
        }
    }

    private static Long getCachedTxBytes(final int uid, final long tsCurrentRequest) {
        refreshStatsIfStale(tsCurrentRequest);
        lock.lock();
        try {
            return txBytesByUid.get(uid, (long) -1);
        } finally {
            lock.unlock();
        }
    }

    private static void refreshStatsIfStale(final long tsCurrentRequest) {
        // If another thread holds the lock, the rebuild is skipped; the caller then waits in
        // lock() and reads whatever that thread leaves.
        if (lock.tryLock()) {
            try {
                // With the last rebuild at 7500, a request at 10000 (gap 2500) rebuilds, while one
                // at 9000 (gap 1500) does not; abs makes earlier timestamps count too.
                if (Math.abs(tsCurrentRequest - lastUpdateMillis) > 2000) {
                    // remembering the timestamp of this update
                    lastUpdateMillis = tsCurrentRequest;

                    // run the update
                    loadNetworkStats();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private static void loadNetworkStats() {
        // Without API 23 and stats access, the snapshot is not rebuilt, and lookups keep returning
        // the old totals or -1.
        if (RuntimeHub.getSdkVersion() >= 23) {
            if (NetPerformMonitor.getPhoneStateProvider()
                    .hasStatsAccess()) {
                long currentTime = SystemInfo.getCurrentTime();
                long endOfDay = DateUtil.endOfDay(currentTime);
                long startOfDay = DateUtil.startOfDay(currentTime);
                String simSubscriberID = RuntimeHub.getNetworkProvider().getSubscriberId();
                try {
                    NetworkStats networkStats;

                    final NetworkStatsQuery statsProvider = RuntimeHub
                            .getNetworkStatsProvider();
                    // The maps are cleared before querying, so a query that throws leaves partial
                    // totals in place.
                    rxBytesByUid = new SparseArray<>();
                    txBytesByUid = new SparseArray<>();

                    // Mobile usage is filtered by the SIM subscriber ID, and Wi-Fi is queried with
                    // an empty one.
                    networkStats = statsProvider.queryDetails(ConnectivityManager.TYPE_MOBILE,
                            simSubscriberID, startOfDay, endOfDay);
                    if (networkStats != null) {
                        accumulateStats(networkStats);
                        networkStats.close();
                    }

                    networkStats = statsProvider.queryDetails(ConnectivityManager.TYPE_WIFI, "", startOfDay, endOfDay);
                    if (networkStats != null) {
                        accumulateStats(networkStats);
                        networkStats.close();
                    }
                } catch (final Exception e) {
                    NetPerformMonitor.reportError(e);
                }
            }
        }
    }

    private static void accumulateStats(final NetworkStats networkStats) {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats != null && networkStats.hasNextBucket()) {
            boolean b = networkStats.getNextBucket(bucket);
            // A negative UID is stored under its absolute value, sharing that key with the
            // matching positive number.
            int bucketUid = Math.abs(bucket.getUid());
            // A bucket that could not be read is skipped.
            if (b) {
                addBytesToUid(rxBytesByUid, bucketUid, bucket.getRxBytes());
                addBytesToUid(txBytesByUid, bucketUid, bucket.getTxBytes());
            }
        }
    }

    private static void addBytesToUid(final SparseArray<Long> bytesByUidArray, final int uid, final long bucketBytes) {
        // A first bucket adds the key, and later buckets add to it; 1000 mobile bytes plus 500
        // Wi-Fi bytes store 1500.
        if (bytesByUidArray.indexOfKey(uid) < 0) {
            bytesByUidArray.append(uid, bucketBytes);
        } else {
            long temp = bucketBytes + bytesByUidArray.get(uid, (long) 0);
            bytesByUidArray.put(uid, temp);
        }
    }
}
