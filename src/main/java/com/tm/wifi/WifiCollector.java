/*
 * Gathers Wi-Fi information from the runtime Wi-Fi provider and writes it as metadata under the
 * title Wifi. The constructor reads feature flags and the last scan results, registers the object
 * as a network event listener, and starts fingerprint sampling if mobility tracking is on and
 * Wi-Fi is enabled. Network state changes trigger connection snapshots and, optionally, a list of
 * scanned and configured networks. New scan results complete a pending snapshot and feed the
 * sampler at most every 30 seconds; its fingerprints are flushed as a mobW block. getWifiReport
 * and onSend build JSON from the current connection and the latest scan.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tm.config2.FlagConfig;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.ReportSource;
import com.evrezo.observer.NetworkEventListener;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.WifiProvider;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class WifiCollector implements NetworkEventListener, ReportSource, ReportSource.ReportPayload {

    /**
     * These are privacy switches. When a flag is off, WifiScanEntry gets null for that identifier,
     * and JSON records pass it through sanitizeSsid or sanitizeBssid.
     */
    private final boolean includeSsid;
    private final boolean includeBssid;
    private final boolean trackNetworkType;
    private final boolean includeConfigs;
    private final WifiProvider runtimeInfo;
    /**
     * sampling tracks whether Wi-Fi was enabled at the last check. active stays true while
     * fingerprint scores show change, so an unchanged environment stops adding samples.
     */
    private boolean sampling;
    private boolean active;
    /**
     * Elapsed realtime of the last CONNECTED transition, passed to WifiScanState.update along with
     * each scan.
     */
    private long connectedAt;

    /**
     * Fingerprints stored since the last reset(). sampleWifi stops storing once this exceeds 200.
     */
    private int scanCount = 0;
    /**
     * Maps wall-clock time to a fingerprint string; flushSamples writes it out and replaces it.
     */
    private HashMap<Long, String> samples;
    /**
     * Both values are in elapsed realtime: lastScanMillis throttles sampling, and lastResetMillis
     * marks the start of the current 15-minute flush window.
     */
    private long lastScanMillis;
    private long lastResetMillis;

    /**
     * This is the last CONNECTED or DISCONNECTED state acted on. It starts as UNKNOWN, so the
     * first of those two states always counts as a change.
     */
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
    /**
     * A single object reused for every snapshot; each handled state change resets it before
     * filling in state and timestamp.
     */
    private final WifiScanState currentEntry = new WifiScanState();

    private WifiFingerprint sampler;
    private List<ScanResult> scanResults;

    protected List<WifiScanState> entries = new ArrayList<>();
    /**
     * Snapshots written since the last onSend. Once it reaches 200, handleStateChange ignores
     * further transitions.
     */
    protected int sentCount = 0;
    /**
     * Set after a connect so that the next scan results send a second snapshot that includes them.
     */
    private boolean pendingSend;
    /**
     * scanTime uses elapsed realtime for freshness checks, and scanWallTime uses wall-clock time
     * for the report; both start at construction time.
     */
    private long scanTime = SystemInfo.elapsedRealtime();
    private long scanWallTime = SystemInfo.getCurrentTime();

    public WifiCollector() {
        active = true;
        sampler = null;
        samples = new HashMap<>();

        FlagConfig flagConfig2 = NetPerformMonitor.getFlagConfig();
        includeSsid = flagConfig2.isWifiSsid();
        includeBssid = flagConfig2.isWifiBssid();
        trackNetworkType = flagConfig2.isWifiMobility();
        includeConfigs = NetPerformMonitor.getConfig().isWifiCap();

        runtimeInfo = RuntimeHub.getWifiProvider();
        scanResults = runtimeInfo.getScanResults();
        // Sampling starts here only when mobility tracking is on; later enable or disable changes
        // are picked up by updateSampling on network events.
        sampling = runtimeInfo.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        if (trackNetworkType && sampling) {
            startSampling();
        }
        // Listen for network changes
        NetPerformMonitor.getInstance().getMonitoringListeners().addNetworkEventListener(this);
        NetPerformMonitor.getInstance().addTagHeader(this);
    }

    /**
     * Resets both timers and the samples, and seeds a new fingerprint from the latest scan
     * results, so the first sample waits more than 30 seconds.
     */
    private void startSampling() {
        lastScanMillis = SystemInfo.elapsedRealtime();
        lastResetMillis = SystemInfo.elapsedRealtime();
        samples = new HashMap<>();
        sampler = new WifiFingerprint(scanResults);
    }

    /**
     * Stored samples are flushed before the sampler is dropped, so nothing already recorded is
     * lost when Wi-Fi turns off.
     */
    private void stopSampling() {
        flushSamples();
        sampler = null;
    }

    @Override
    public void onNetworkInfoChanged(NetworkInfo networkInfo) {
        handleStateChange(networkInfo);
        // Sampling follows the Wi-Fi enabled state only while mobility tracking is on, and only
        // after the state change has been handled.
        if (trackNetworkType)
            updateSampling();
    }

    @Override
    public void onScanResultsAvailable(List<ScanResult> scanResults) {
        // The new list replaces the previous one, and both timestamps are taken at arrival, before
        // any pending work runs on these results.
        this.scanResults = scanResults;
        scanTime = SystemInfo.elapsedRealtime();
        scanWallTime = SystemInfo.getCurrentTime();
        processPending();
    }

    /**
     * Example: after a connect, the next scan rewrites the snapshot with that scan and clears
     * pendingSend. The sampler runs only if more than 30000 ms have passed since lastScanMillis.
     */
    private void processPending() {
        if (pendingSend) {
            currentEntry.update(scanResults, scanTime, connectedAt);
            sendSnapshot();
            pendingSend = false;
        }
        // Sample at most every 30 seconds
        if (sampler != null) {
            if (SystemInfo.elapsedRealtime() - lastScanMillis > 30000)
                sampleWifi();
        }
    }

    private void sampleWifi() {
        // Must be in recording mode
        if (sampler == null)
            return;
        // Keep up to 200 samples (~100 minutes)
        if (scanCount > 200)
            return;

        // Throttle sampling
        lastScanMillis = SystemInfo.elapsedRealtime();

        sampler.update(scanResults);
        long score = sampler.getScore();
        // Example: scores 3, 0, 0, 2 store samples for 3 and for the first 0, which also clears
        // active. The second 0 is skipped, and 2 sets active again and is stored.
        if (score > 0 && !active)
            active = true;

        // Only report remaining values, if there are changes
        if (active) {
            if (score == 0)
                active = false;
            if (samples != null)
                samples.put(SystemInfo.getCurrentTime(), sampler.getFingerprint());
            scanCount++;
        }
        // Every 15 minutes of elapsed realtime (900000 ms), samples are flushed even when the
        // count is below the cap. scanCount is not cleared here, only in reset().
        if (lastScanMillis - lastResetMillis > 15 * 60000) {
            lastResetMillis = lastScanMillis;
            flushSamples();
        }
    }

    /**
     * Starts a new sample window: flushes pending samples, clears the counter that caps storage at
     * 200, and forces the next sample to be stored.
     */
    public void reset() {
        flushSamples();
        scanCount = 0;
        lastResetMillis = SystemInfo.elapsedRealtime();
        active = true;
    }

    private void flushSamples() {
        // Missing or empty samples produce no output, but the map is still recreated so that later
        // puts have a target.
        if (samples == null || samples.size() <= 0) {
            samples = new HashMap<>();
            return;
        }

        long now = SystemInfo.getCurrentTime();

        // Produces mobW{v{1}t{time}e{delta fingerprint}...}. The delta is in hex seconds before
        // the flush, so a sample taken 90 s earlier gives 5a. Entries follow HashMap order, not
        // time order.
        StringBuilder sb = new StringBuilder("mobW{v{1}");
        sb.append("t{").append(DateUtil.describeTimestamp(now)).append("}");

        for (Long ts : samples.keySet()) {
            String timeDelta = Long.toHexString((now - ts) / 1000);
            sb.append("e{").append(timeDelta).append(samples.get(ts)).append("}");
        }

        sb.append("}");

        NetPerformMonitor.getInstance().writeMetadata(getTitle(), sb.toString());
        samples = new HashMap<>();
    }

    /**
     * Only transitions between CONNECTED and DISCONNECTED count. Other states are dropped without
     * touching networkState, so CONNECTED, CONNECTING, CONNECTED counts as no change.
     */
    private void handleStateChange(final NetworkInfo networkInfo) {
        if (networkInfo == null)
            return;

        try {
            NetworkInfo.State state = networkInfo.getState();

            // No state change
            if (networkState.ordinal() == state.ordinal())
                return;

            // Wrong state
            if (state != NetworkInfo.State.CONNECTED &&
                    state != NetworkInfo.State.DISCONNECTED)
                return;

            // Too many reports
            if (sentCount >= 200)
                return;

            // State and timestamp are set after resetState, so they survive the reset.
            currentEntry.resetState();
            currentEntry.state = state;
            currentEntry.timestamp = SystemInfo.getCurrentTime();

            if (state == NetworkInfo.State.CONNECTED)
                onConnected();
            else
                onDisconnected();

            // networkState is updated only after the handler finishes. If an exception occurs, the
            // old state stays, and the same transition is handled again on the next event.
            networkState = state;
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * A snapshot is written right away with the scan on hand, and pendingSend is set so the next
     * scan writes it again. Without connection info, neither happens.
     */
    private void onConnected() {
        NetworkSnapshot snapshot = runtimeInfo.getConnectionInfo();
        connectedAt = SystemInfo.elapsedRealtime();
        if (snapshot != null) {
            currentEntry.bssidProvider = snapshot;
            currentEntry.update(scanResults, scanTime, connectedAt);
            sendSnapshot();
            pendingSend = true;
        }
        // Configured networks are merged with scan results only when the capability flag is set.
        if (includeConfigs)
            collectEntries(currentEntry.timestamp, scanResults, runtimeInfo.getConfiguredNetworks());
    }

    /**
     * Clearing pendingSend means the next scan results do not send another snapshot for this
     * entry.
     */
    private void onDisconnected() {
        sendSnapshot();
        pendingSend = false;
    }

    /**
     * Starts or stops sampling only when the flag and the live Wi-Fi state disagree. Exceptions
     * are swallowed, so a failed check is simply repeated on the next network event.
     */
    private void updateSampling() {
        try {
            if (!sampling && runtimeInfo.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                startSampling();
                sampling = true;
            } else if (sampling && runtimeInfo.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                sampling = false;
                stopSampling();
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Merges scan results and configured networks into one entry per BSSID and SSID pair. Scan
     * SSIDs are quoted before keying, so a scan with BSSID aa:bb and SSID Home matches a
     * configuration with SSID "Home" under key aa:bb_"Home".
     */
    private void collectEntries(long timestamp,
                                List<ScanResult> scanResults,
                                List<WifiConfiguration> configurations) {
        String key;
        final Map<String, WifiScanEntry> entries = new HashMap<>();

        if (scanResults != null && scanResults.size() > 0) {
            for (ScanResult info : scanResults) {
                // Scan results without an SSID are skipped. Configurations are kept even with a
                // null SSID and are keyed under noSsid.
                if (info == null || info.SSID == null)
                    continue;
                key = makeKey(info.BSSID, "\"" + info.SSID + "\"");
                if (!entries.containsKey(key))
                    entries.put(key, createEntry(timestamp, info.BSSID, info.SSID));
                entries.get(key).setCapabilities(info.capabilities);
            }
        }

        if (configurations != null && configurations.size() > 0) {
            for (WifiConfiguration info : configurations) {
                if (info == null)
                    continue;
                key = makeKey(info.BSSID, info.SSID);
                if (!entries.containsKey(key))
                    entries.put(key, createEntry(timestamp, info.BSSID, info.SSID));
                entries.get(key).setWifiConfig(info);
            }
        }

        if (entries.size() > 0)
            sendEntries(entries.values());
    }

    /**
     * Identifiers are blanked according to the privacy flags; an entry with both identifiers null
     * later renders as an empty object.
     */
    private WifiScanEntry createEntry(long timestamp, String BSSID, String SSID) {
        return new WifiScanEntry(
                timestamp,
                !includeBssid ? null : BSSID,
                !includeSsid ? null : SSID
        );
    }

    /**
     * Null or empty parts become placeholders; for example, a null BSSID with SSID Cafe gives
     * noBssid_Cafe.
     */
    private String makeKey(String BSSID, String SSID) {
        String key = BSSID != null && BSSID.length() != 0 ? "" + BSSID : "noBssid";
        key += "_";
        key += SSID != null && SSID.length() != 0 ? SSID : "noSsid";
        return key;
    }

    /**
     * Each snapshot counts toward the limit of 200 that handleStateChange checks.
     */
    private void sendSnapshot() {
        NetPerformMonitor.getInstance().writeMetadata(getTitle(), buildConnectionReport(currentEntry).toString());
        sentCount++;
    }

    /**
     * Every entry's wai object is appended into one metadata record, with no separator between
     * them.
     */
    private void sendEntries(Collection<WifiScanEntry> entries) {
        if (entries == null || entries.size() <= 0)
            return;
        StringBuilder sb = new StringBuilder();
        for (WifiScanEntry info : entries)
            if (info != null) {
                sb.append(info.toReport());
            }
        NetPerformMonitor.getInstance().writeMetadata(getTitle(), sb.toString());
    }

    /**
     * Returns an empty builder rather than null when there is nothing to report.
     */
    public StringBuilder getReportBuilder() {
        JsonBuilder report = getWifiReport();
        return report != null ? new StringBuilder().append(report.toString()) : new StringBuilder();
    }

    /**
     * Wraps the report under key wi. Returns null when there is neither a valid connection nor a
     * scan from the last five minutes.
     */
    public JsonBuilder getWifiReport() {
        JsonBuilder builder = buildReport();
        if (builder != null) {
            return new JsonBuilder().putJsonObject("wi", builder);
        }
        return null;
    }

    /**
     * With a recent scan, the five strongest results are written, and the one whose BSSID matches
     * the connection is written as connectedNetwork with the real link speed. If that network is
     * not among the five, the rest of the queue is searched. Without a scan, only the connection
     * snapshot is written.
     */
    private JsonBuilder buildReport() {
        NetworkSnapshot snapshot = runtimeInfo.getConnectionInfo();
        String bssid;
        int linkSpeed;
        // A snapshot is usable only if it is non-null and its BSSID is not empty.
        boolean hasSnapshot = isValid(snapshot);
        boolean hasScan = hasRecentScan();
        if (!hasSnapshot && !hasScan)
            return null;
        JsonBuilder builder = new JsonBuilder();
        builder.putInt("v", 5);

        if (hasSnapshot) {
            bssid = snapshot.getBssid();
            linkSpeed = snapshot.getLinkSpeed();
        } else {
            bssid = "";
            linkSpeed = -1;
        }
        if (hasScan) {
            // Scan results have a different timestamp than our snapshot
            builder.putEncodedLong("t", scanWallTime);

            // Order results by signal strength, strongest first
            final PriorityQueue<ScanResult> pq = new PriorityQueue<>(10, new SignalComparator());
            // poll returns the strongest result first; levels -40, -70, -55 come out as -40, -55,
            // -70.
            pq.addAll(scanResults);

            // Include only if connectedNetwork missing
            boolean found = false;
            boolean isConnected;
            // At most five results are taken; fewer when the scan holds fewer.
            for (int i = 0; i < 5; i++) {
                ScanResult result = pq.poll();
                if (result == null)
                    break;
                String key;
                isConnected = result.BSSID != null && result.BSSID.equals(bssid);
                if (isConnected) {
                    found = true;
                    key = "connectedNetwork";
                } else {
                    key = "availableNetwork";
                }

                builder.putJsonObject(key, buildScanRecord(result,
                        isConnected ? linkSpeed : -1));
            }
            if (!found) {
                ScanResult result;
                while ((result = pq.poll()) != null)
                    if (result.BSSID != null && result.BSSID.equals(bssid)) {
                        builder.putJsonObject("connectedNetwork", buildScanRecord(result,
                                linkSpeed));
                    }
            }
            // Clear priority queue
            pq.clear();

            // Include histogram of channels used nearby
            FrequencyHistogram channels = FrequencyHistogram.fromScanResults(scanResults);
            if (channels.hasFrequencies())
                builder.putObject("channels", channels);
        } else {
            // Use the current time for the snapshot
            builder.putEncodedLong("ts", SystemInfo.getCurrentTime());
            // This branch runs only when hasSnapshot is true, so snapshot is non-null here, and
            // the frequency is passed as -1.
            builder.putJsonObject("connectedNetwork", buildSnapshotRecord(snapshot, -1));
        }

        return builder;
    }

    /**
     * Example: a scan 299 s old counts, but one exactly 300000 ms old does not.
     */
    private boolean hasRecentScan() {
        // Only include scan data if it is from the last 5 minutes
        return SystemInfo.elapsedRealtime() - scanTime < 5 * 60 * 1000
                && scanResults != null
                && scanResults.size() > 0;
    }

    private static boolean isValid(NetworkSnapshot snapshot) {
        return snapshot != null && snapshot.getBssid().length() > 0;
    }

    private JsonBuilder buildSnapshotRecord(NetworkSnapshot snapshot, int frequency) {
        return buildWifiRecord(
                SystemInfo.getCurrentTime(),
                snapshot.getBssid(),
                snapshot.getSsid(),
                frequency,
                snapshot.getRssi(),
                snapshot.getLinkSpeed(),
                snapshot.getMaxRxSpeed(),
                snapshot.getMaxTxSpeed(),
                snapshot.getWifiStandard(),
                snapshot.getSubscriptionId(),
                snapshot.getCurrentSecurityType());
    }

    /**
     * Scan results carry no rx or tx speed, subscription or security type, so those fields get -1,
     * and wifiStandard gets 0.
     */
    private JsonBuilder buildScanRecord(ScanResult snapshot, int linkSpeed) {
        return buildWifiRecord(
                SystemInfo.getCurrentTime(),
                snapshot.BSSID,
                snapshot.SSID,
                snapshot.frequency,
                snapshot.level,
                linkSpeed,
                -1,
                -1,
                0,
                -1,
                -1);
    }

    private JsonBuilder buildWifiRecord(
            long timestampWall,
            String bssid,
            String ssid,
            int frequency,
            int signalStrength,
            int linkSpeed,
            int maxRxSpeed,
            int maxTxSpeed,
            int wifiStandard,
            int subscriptionId,
            int currentSecurityType) {

        return new JsonBuilder()
                .putEncodedLong("ts", timestampWall)
                .putString("bssid", sanitizeBssid(bssid))
                .putString("ssid", sanitizeSsid(ssid))
                .putInt("frequency", frequency)
                .putInt("level", signalStrength)
                .putInt("linkSpeed", linkSpeed)
                .putInt("rxSpeed", maxRxSpeed)
                .putInt("txSpeed", maxTxSpeed)
                .putInt("wifiStandard", wifiStandard)
                .putInt("subscriptionId", subscriptionId)
                .putInt("currentSecurityType", currentSecurityType);
    }

    /**
     * With the SSID flag on, the raw SSID passes through. Otherwise only the non-empty output of
     * SsidFilter.filterSsid is kept; anything else becomes an empty string.
     */
    private String sanitizeSsid(String ssid) {
        String filtered;
        if (includeSsid)
            return ssid;
        if ((filtered = SsidFilter.filterSsid(ssid)).length() > 0)
            return filtered;
        return "";
    }

    /**
     * Colons are stripped, so aa:bb:cc becomes aabbcc. With the flag off or a null BSSID, the
     * field is empty.
     */
    private String sanitizeBssid(String bssid) {
        return includeBssid && bssid != null ? bssid.replace(":", "").trim() : "";
    }

    /**
     * Adds the state code and the entry's channel histogram to the connected record. Without
     * connection info, the result is an empty object.
     */
    private JsonBuilder buildConnectionReport(WifiScanState entry) {
        if (entry.bssidProvider != null) {
            JsonBuilder snapshotRecord = buildSnapshotRecord(entry.bssidProvider, entry.getFrequency());
            snapshotRecord.putInt("state", stateCode(entry.state));
            JsonBuilder builder = new JsonBuilder().putJsonObject("connectedNetwork", snapshotRecord);
            FrequencyHistogram channels = entry.getHistogram();
            if (channels.hasFrequencies())
                builder.putObject("channels", channels);
            return builder;
        }
        return new JsonBuilder();
    }

    /**
     * Report codes: 1 connected, 2 disconnected, 3 connecting, 4 disconnecting, 5 suspended, and 6
     * for any other state, such as UNKNOWN.
     */
    private static int stateCode(NetworkInfo.State state) {
        switch (state) {
            case CONNECTED:
                return 1;
            case DISCONNECTED:
                return 2;
            case CONNECTING:
                return 3;
            case DISCONNECTING:
                return 4;
            case SUSPENDED:
                return 5;
            default:
                return 6;
        }
    }

    @Override
    public void onSignalStrengthChanged(int rssi) {
    }

    @Override
    public void onWifiStateChanged(int wifiState) {
    }

    @Override
    public ReportSource.ReportPayload getSender() {
        return this;
    }

    /**
     * Returns the current connection report and also writes it as metadata. It then zeroes
     * sentCount, after sendSnapshot has incremented it, so state changes are reported again.
     */
    @Override
    public StringBuilder onSend() {
        // Send WifiSnapshot
        currentEntry.timestamp = SystemInfo.getCurrentTime();
        StringBuilder report = new StringBuilder().append(buildConnectionReport(currentEntry));
        sendSnapshot();
        // Restart sequence
        sentCount = 0;
        return report;
    }

    public int getWifiState() {
        return runtimeInfo.getWifiState();
    }

    @Override
    public String getTitle() {
        return "Wifi";
    }

    @Override
    public String getSummary() {
        return "v{5}";
    }

    /**
     * Sorts by level in descending order so the priority queue head is the strongest result; for
     * example, -40 against -60 returns -1.
     */
    private static class SignalComparator implements Comparator {

        @Override
        public int compare(Object objectA, Object objectB) {
            return compareSignal((ScanResult) objectA, (ScanResult) objectB);
        }

        public int compareSignal(ScanResult objectA, ScanResult objectB) {
            if (objectA == null)
                return -1;
            else if (objectB == null)
                return 1;
            if (objectA.level > objectB.level)
                return -1;
            if (objectA.level < objectB.level)
                return 1;
            return 0;
        }
    }
}
