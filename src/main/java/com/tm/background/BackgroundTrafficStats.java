/*
 * Reads per-uid traffic byte counters for running processes and a few fixed uids. refreshSamples,
 * which is synchronized, replaces the list of processes whose counters can be read. buildUidStats
 * reads that list under the same lock and builds a map from uid to a timestamped rx/tx sample.
 * Fixed uids are then added if not already present, and below SDK 24 an entry under -5 is filled
 * from TetheringTracker deltas if still missing.
 */
package com.tm.background;

import com.tm.consent.ProcessInfo;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.UidTrafficStats;
import com.lanberio.runtime.RuntimeHub;
import com.tm.service.TetheringTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BackgroundTrafficStats {
    private List<ProcessInfo> samples = new ArrayList<>();
    private TetheringTracker netStats = new TetheringTracker();

    public synchronized void refreshSamples() {
        // The list is cleared first, so a null process list leaves it empty rather than holding
        // old entries.
        samples.clear();
        List<ProcessInfo> processes = SystemInfo.getProcessList();
        if (processes == null) {
            return;
        }

        long currentTime = SystemInfo.getCurrentTime();

        for (ProcessInfo processInfo : processes) {
            int uid = processInfo.uid;
            long rxBytes = UidTrafficStats.getRxBytes(uid, currentTime);
            long txBytes = UidTrafficStats.getTxBytes(uid, currentTime);

            // A process is kept when either counter is non-negative, but buildUidStats later needs
            // a positive counter to record it.
            if (rxBytes >= 0L || txBytes >= 0L) {
                samples.add(processInfo);
            }
        }
    }

    HashMap<Integer, UidTrafficSample> buildUidStats() {
        HashMap<Integer, UidTrafficSample> infos = new HashMap<>();
        long currentTime = SystemInfo.getCurrentTime();

        try {
            synchronized (this) {
                if (samples != null) {
                    for (ProcessInfo process : samples) {
                        Long rxBytes = UidTrafficStats.getRxBytes(process.uid, currentTime);
                        Long txBytes = UidTrafficStats.getTxBytes(process.uid, currentTime);

                        if (rxBytes > 0L || txBytes > 0L) {
                            infos.put(process.uid, new UidTrafficSample(currentTime, process.uid, process.importance, rxBytes, txBytes));
                        }
                    }
                }
            }
        } catch (Exception error) {
            // An error while reading process counters is reported, and the entries collected
            // before it are kept.
            NetPerformMonitor.reportError(error);
        }

        for (int uid : trackedUids()) {
            // The counters are read for the absolute uid, so -5 is queried as 5, but the entry is
            // stored under the signed uid.
            Long rxBytes = UidTrafficStats.getRxBytes(Math.abs(uid), currentTime);
            Long txBytes = UidTrafficStats.getTxBytes(Math.abs(uid), currentTime);

            if (rxBytes <= 0L && txBytes <= 0L) {
                continue;
            }

            UidTrafficSample sample = new UidTrafficSample(currentTime, uid, -1, rxBytes, txBytes);
            // If a process entry already has this uid, it takes precedence over the fixed-uid
            // sample.
            if (!infos.containsKey(uid)) {
                infos.put(uid, sample);
            }
        }

        if (isLegacyApi() && !infos.containsKey(-5)) {
            netStats.refresh();
            UidTrafficSample sample = new UidTrafficSample(currentTime, -5, -1, netStats.getRxDelta(), netStats.getTxDelta());
            infos.put(-5, sample);
        }

        return infos;
    }

    // Fixed uids sampled in addition to the running processes
    private int[] trackedUids() {
        return new int[]{1013, 1019, -5};
    }

    private boolean isLegacyApi() {
        return RuntimeHub.getSdkVersion() < 24;
    }
}
