/*
 * Gathers call-related radio log lines, either by running a shell command whose text is decoded
 * from a Base64 byte array or by reading an encrypted JSON store. Which source is used depends on
 * the access state reported by an AvailabilityChecker. Matching lines are sorted into four maps
 * keyed by their parsed millisecond timestamp (alerting, connect, disconnect cause, fail cause),
 * and entries older than baseTime are dropped. snapshot reads the maps for a time window without
 * changing them. appendLogs serializes and empties the maps, moves baseTime forward and persists
 * it, so later collection skips entries already reported.
 */
package com.tm.monitoring.call.diag;

import android.content.Context;
import android.util.Base64;

import com.tm.consent.DataCodec;
import com.tm.timeutil.DateUtil;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.prefs.AppPrefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects RIL logs either from the output of a shell command or from the local store.
 * The logs are then split into categories and stored in hashmaps.
 * When a snapshot is requested, the logs of each category within the requested time range are served.
 * A new run can be started by calling appendLogs.
 */
public class RilLogCollector {

    /**
     * Kept only as bytes and decoded once at class load; readCommandOutput runs it verbatim, so
     * changing it changes which output the category markers are searched in.
     */
    static final String   shellCommand    = new String(Base64.decode(new byte[]{98, 71, 57, 110, 89, 50,
            70, 48, 73, 67, 49, 50, 73, 72, 82, 112, 98, 87, 85, 103, 76, 87, 81, 103,
            76, 87, 73, 103, 99, 109, 70, 107, 97, 87, 56, 61}, 2));
    /**
     * Expects lines starting with month-day and a time with milliseconds, e.g. 03-14 09:26:53.589;
     * groups 1 to 6 feed parseTimestamp, and no year is captured.
     */
    private Pattern timestampPattern  = Pattern.compile("^(\\d{2})\\-(\\d{2})\\s+(\\d{2})\\:(\\d{2})\\:(\\d{2})\\.(\\d{3}).+", Pattern.MULTILINE);

    /**
     * Each map is keyed by parsed timestamp in milliseconds, so two lines with the same timestamp
     * in one category keep only the last one stored.
     */
    private HashMap<Long, String> alertingTimes = new HashMap<>();
    private HashMap<Long,String> connectTimes = new HashMap<>();
    private HashMap<Long,String> disconnectCauses = new HashMap<>();
    private HashMap<Long,String> failCauses = new HashMap<>();
    /**
     * Lower bound for stored entries: the store methods ignore lines whose timestamp is earlier.
     */
    private long baseTime;
    /**
     * Keys 0 to 3 must match the list order built in readCommandOutput and loadFromStore and the
     * cases in snapshot.
     */
    private HashMap<Integer, HashMap<Long, String>> categoryMaps = new HashMap<>(4);

    private final AvailabilityChecker stateTracker;

    public RilLogCollector() {
        // Restores the boundary set by the last appendLogs, so a restart does not collect already
        // serialized entries again; the current time is passed as the value to use when none is
        // saved.
        baseTime = AppPrefs.getLastRilLogAppend(SystemInfo.getCurrentTime());
        categoryMaps.put(0, alertingTimes);
        categoryMaps.put(1, connectTimes);
        categoryMaps.put(2, disconnectCauses);
        categoryMaps.put(3, failCauses);

        stateTracker = new AvailabilityChecker(NetPerformMonitor.getContext());
    }

    /**
     * If possible, this method distributes the RIL logs to the corresponding categories. If the logs are available via
     * updates, it returns the stored json of the found logs. If the logs are read directly, they are only distributed
     * and null is returned.
     *
     * @return String json of the found RIL logs, or null
     */
    public String getLogs() {
        // The state is queried twice; the store path wins and returns its raw JSON after
        // distributing it, and for any state other than these two nothing is collected.
        if (stateTracker.getAccessState() == AvailabilityChecker.AccessState.AVAILABLE_VIA_UPDATES) {
            return loadFromStore();
        }

        if (stateTracker.getAccessState() == AvailabilityChecker.AccessState.AVAILABLE) {
            readCommandOutput();
        }
        return null;
    }

    /**
     * Takes the collected logs and appends each group to the matching category. This assumes the logs are already serialized.
     */
    private void distributeLogs(ArrayList<ArrayList<String>> logs) {
        if (logs == null) {
            return;
        }

        // Position is the category, so a list of any other length is ignored entirely rather than
        // mapped partially.
        if (logs.size() != 4) {
            return;
        }

        storeAlertingTimes(logs.get(0));
        storeConnectTimes(logs.get(1));
        storeDisconnectCauses(logs.get(2));
        storeFailCauses(logs.get(3));
    }

    /**
     * Runs the shell command, extracts the matching lines from its output and distributes them.
     */
    private void readCommandOutput() {
        Process process;
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        ArrayList<String> cause = new ArrayList<>();
        ArrayList<String> disconnect = new ArrayList<>();
        ArrayList<String> connect = new ArrayList<>();
        ArrayList<String> alert = new ArrayList<>();
        try {
            process = Runtime.getRuntime().exec(shellCommand);
            inputStream = new BufferedInputStream(process.getInputStream());
            final byte[] buffer = new byte[100];
            outputStream = new ByteArrayOutputStream();

            // Reads until read returns 0 or -1, buffering the whole command output in memory
            // before any parsing, which is why OutOfMemoryError is caught below.
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                outputStream.write(buffer, 0, n);
            }

            String raw = outputStream.toString();
            // Each marker is searched in the whole output, so a line holding several markers lands
            // in several lists.
            extractLines("< LAST_CALL_FAIL_CAUSE", raw, cause);
            extractLines("onDisconnect:", raw, disconnect);
            extractLines("connectTime=", raw, connect);
            extractLines(",ALERTING,", raw, alert);
        }
        catch (final OutOfMemoryError ome) {
            // Wraps the error so it is reported through the same path as exceptions.
            NetPerformMonitor.reportError(new Exception(ome.getMessage(), ome.getCause()));
        }
        catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
        finally {
            DataCodec.closeQuietly(inputStream);
            DataCodec.closeQuietly(outputStream);
        }

        // Runs even after a failure; lists not filled by then stay empty and add nothing.
        ArrayList<ArrayList<String>> logs = new ArrayList<>(4);
        logs.add(alert);
        logs.add(connect);
        logs.add(disconnect);
        logs.add(cause);
        distributeLogs(logs);
    }

    /**
     * Loads stored RIL logs and distributes them if possible
     * @return the stored JSON of the RIL logs, or null
     */
    private String loadFromStore() {
        Context ctx = NetPerformMonitor.getContext();
        if (ctx != null) {
            try {
                // Expected to hold a JSON object with the four arrays read below; a missing key
                // makes getJSONArray throw, which is reported and yields null.
                String stored = SecureSettings.readEncryptedValue(ctx);
                if (stored == null) {
                    return null;
                }
                JSONObject logs = new JSONObject(stored);
                ArrayList<String> connect = jsonToList(logs.getJSONArray("connect-time"));
                ArrayList<String> cause = jsonToList(logs.getJSONArray("call-fail-cause"));
                ArrayList<String> disconnect = jsonToList(logs.getJSONArray("disconnect-cause"));
                ArrayList<String> alert = jsonToList(logs.getJSONArray("alerting-time"));

                // Same order as readCommandOutput, even though the keys were read in a different
                // order above.
                ArrayList<ArrayList<String>> allLogs = new ArrayList<>(4);
                allLogs.add(alert);
                allLogs.add(connect);
                allLogs.add(disconnect);
                allLogs.add(cause);
                distributeLogs(allLogs);
                // Returns the stored text unchanged, not a rebuilt form of the maps.
                return stored;
            } catch (Exception e) {
                NetPerformMonitor.reportError(e);
            }
        }
        return null;
    }

    private static ArrayList<String> jsonToList(JSONArray array) {
        if (array == null) {
            return null;
        }

        ArrayList<String> converted = new ArrayList<>();

        // Elements that getString cannot convert are skipped silently, so the result may be
        // shorter than the array.
        for (int i = 0; i < array.length(); ++i) {
            try {
                converted.add(array.getString(i));
            }
            catch (JSONException e) {}
        }

        return converted;
    }

    /**
     * Extracts the lines containing the given category from the given buffer and stores those to the given list
     */
    private static void extractLines(String category, String output, List<String> categoryList) {
        if (categoryList == null) {
            return;
        }

        if (category == null || output == null) {
            return;
        }

        int index = 0;
        try {
            // For output "a\nb onDisconnect: 16\nc" the marker is found at index 4, lastIndexOf
            // gives 1 and indexOf gives 20, so "b onDisconnect: 16" is added without its newlines.
            while ((index = output.indexOf(category, index)) > -1) {
                int lineStart = output.lastIndexOf("\n", index);
                int lineEnd = output.indexOf("\n", index);

                if (lineStart > -1 && lineEnd > -1 && lineStart < lineEnd) {
                    categoryList.add(output.substring(lineStart + 1, lineEnd));
                }

                // Advancing by one rather than to lineEnd means a marker occurring twice in one
                // line adds that line twice; the timestamp keys collapse such duplicates later.
                ++index;
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Fetches stored logs of each category within the interval [tsStart - 2s; tsEnd + 5s].
     * @param tsStart Start of snapshot
     * @param tsEnd End of snapshot
     * @return Snapshot of RIL logs
     */
    public TimeStampLog snapshot(long tsStart, long tsEnd) {
        // Fresh containers are built on each call, so the matching entries are copied out and the
        // category maps stay untouched.
        ArrayList<Long> connectTimes = new ArrayList<>();
        ArrayList<Long> alertingTimes = new ArrayList<>();
        HashMap<Long, String> disconnectCauses = new HashMap<>();
        HashMap<Long, String> failCauses = new HashMap<>();

        for (Integer cat : categoryMaps.keySet()) {
            HashMap<Long, String> logs = categoryMaps.get(cat);
            final Set<Long> timestamps = filterKeysInRange(logs, tsStart, tsEnd);
            switch (cat) {
                case 0:
                    alertingTimes.addAll(timestamps);
                    break;
                case 1:
                    connectTimes.addAll(timestamps);
                    break;
                case 2:
                    for (Long t : timestamps) {
                        disconnectCauses.put(t, logs.get(t));
                    }
                    break;
                case 3:
                    for (Long t : timestamps) {
                        failCauses.put(t, logs.get(t));
                    }
                    break;
                default:
                    break;
            }
        }

        return new TimeStampLog(alertingTimes, connectTimes, disconnectCauses, failCauses);
    }

    private Set<Long> filterKeysInRange(HashMap<Long, String> map, long tsStart, long tsEnd) {
        final Set<Long> keysInRange = new HashSet<>();
        for (Long k : map.keySet()) {
            // The window is widened by 2 s before and 5 s after, inclusive: for tsStart 10000 and
            // tsEnd 20000, keys from 8000 to 25000 are kept.
            if (tsStart - 2000L <= k &&
                k <= tsEnd + 5000L) {
                keysInRange.add(k);
            }
        }

        return keysInRange;
    }

    /**
     * Appends stored logs to the given string and starts memorizing new logs.
     * All logs with timestamps equal/ greater than the given start timestamp will be memorized.
     * @param builder String to append logs to
     * @param tsStart Start of next interval
     */
    public void appendLogs(StringBuilder builder, long tsStart) {
        builder.append("RLT{");
        builder.append(serializeAndClear());
        builder.append("}");
        // Moving baseTime forward after clearing makes the store methods drop any line older than
        // tsStart on later reads, even if the source still contains it.
        baseTime = tsStart;
        AppPrefs.setLastRilLogAppend(tsStart);
    }

    /**
     * Produces rat{time} and rct{time} for alerting and connect entries, and rdc{time|cause} and
     * rfc{time|cause} for causes, in that category order. Order within a category follows HashMap
     * iteration and is not sorted, and each map is cleared after its part is written.
     */
    private String serializeAndClear() {
        StringBuilder serialized = new StringBuilder();

        if (alertingTimes != null) {
            Iterator<Long> iterator = alertingTimes.keySet().iterator();

            while (iterator.hasNext()) {
                serialized.append("rat{");
                serialized.append(DateUtil.describeTimestamp(iterator.next()));
                serialized.append("}");
            }
            alertingTimes.clear();
        }

        if (connectTimes != null) {
            Iterator<Long> iterator = connectTimes.keySet().iterator();

            while (iterator.hasNext()) {
                serialized.append("rct{");
                serialized.append(DateUtil.describeTimestamp(iterator.next()));
                serialized.append("}");
            }
            connectTimes.clear();
        }

        if (disconnectCauses != null) {
            Iterator<Long> iterator = disconnectCauses.keySet().iterator();

            while (iterator.hasNext()) {
                long key = iterator.next();
                String value = disconnectCauses.get(key);

                if (value != null) {
                    serialized.append("rdc{");
                    serialized.append(DateUtil.describeTimestamp(key));
                    serialized.append("|");
                    // Braces are removed from the cause so it cannot open or close a tag early; a
                    // captured fail cause such as 16} becomes 16.
                    serialized.append(value.replace("{", "").replace("}", ""));
                    serialized.append("}");
                }
            }
            disconnectCauses.clear();
        }

        if (failCauses != null) {
            Iterator<Long> iterator = failCauses.keySet().iterator();
            while (iterator.hasNext()) {
                long key = iterator.next();
                String value = failCauses.get(key);

                if (value != null) {
                    serialized.append("rfc{");
                    serialized.append(DateUtil.describeTimestamp(key));
                    serialized.append("|");
                    serialized.append(value.replace("{", "").replace("}", ""));
                    serialized.append("}");
                }
            }
            failCauses.clear();
        }
        return serialized.toString();
    }

    /**
     * Only the timestamp matters; the stored value is its decimal string, which snapshot does not
     * read.
     */
    private void storeAlertingTimes(ArrayList<String> logs) {
        for (String line : logs) {
            Date time = parseTimestamp(line);
            if (time != null) {
                Long timestamp = time.getTime();
                if (timestamp >= baseTime) {
                    alertingTimes.put(timestamp, timestamp.toString());
                }
            }
        }
    }

    private void storeConnectTimes(ArrayList<String> logs) {
        for (String line : logs) {
            Date time = parseTimestamp(line);
            if (time != null) {
                Long timestamp = time.getTime();
                if (timestamp >= baseTime) {
                    connectTimes.put(timestamp, timestamp.toString());
                }
            }
        }
    }

    private void storeDisconnectCauses(ArrayList<String> logs) {
        for (String line : logs) {
            Date time = parseTimestamp(line);
            if (time != null) {
                Long timestamp = time.getTime();
                if (timestamp >= baseTime) {
                    // Lines that have a timestamp but no text after the marker are dropped.
                    String cause = extractDisconnectCause(line);
                    if (cause != null) {
                        disconnectCauses.put(timestamp, cause);
                    }
                }
            }
        }
    }

    private void storeFailCauses(ArrayList<String> logs) {
        for (String line : logs) {
            Date time = parseTimestamp(line);
            if (time != null) {
                Long timestamp = time.getTime();
                if (timestamp >= baseTime) {
                    String cause = extractFailCause(line);
                    if (cause != null) {
                        failCauses.put(timestamp, cause);
                    }
                }
            }
        }
    }

    private Date parseTimestamp(String line) {
        try {
            Matcher matcher = timestampPattern.matcher(line);
            if (matcher.find()) {
                // Year and time zone come from the current date; only month through seconds are
                // replaced. For 03-14 09:26:53.589 the month is set to 2 because Date months are
                // zero-based, then the milliseconds are truncated to whole seconds and 589 is
                // added.
                Date timestamp = SystemInfo.currentDate();
                timestamp.setMonth(Integer.valueOf(matcher.group(1)) - 1);
                timestamp.setDate(Integer.valueOf(matcher.group(2)));
                timestamp.setHours(Integer.valueOf(matcher.group(3)));
                timestamp.setMinutes(Integer.valueOf(matcher.group(4)));
                timestamp.setSeconds(Integer.valueOf(matcher.group(5)));
                long mSecOffset = Long.valueOf(matcher.group(6));
                long withMSecs = (timestamp.getTime() / 1000L) * 1000L + mSecOffset;
                timestamp.setTime(withMSecs);
                return timestamp;
            }
        }
        catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return null;
    }

    private String extractDisconnectCause(String line) {
        try {
            // Takes everything after onDisconnect: and any spaces, up to the line end;
            // onDisconnect: 16 yields 16.
            Pattern p                = Pattern.compile("onDisconnect\\:\\s*(.+)", Pattern.MULTILINE);
            Matcher m                = p.matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return null;
    }

    private String extractFailCause(String line) {
        try {
            // Leading braces after the marker are skipped, but the greedy group keeps a trailing
            // brace: < LAST_CALL_FAIL_CAUSE {16} yields 16}, which serializeAndClear strips.
            Pattern p                = Pattern.compile("\\<\\s*LAST_CALL_FAIL_CAUSE\\s*\\{*(.+)\\}*", Pattern.MULTILINE);
            Matcher m                = p.matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return null;
    }

    /**
     * Asks the checker to determine access again; the collected maps and baseTime are left as they
     * are.
     */
    public void reset() {
        stateTracker.checkAccess();
    }

    public AvailabilityChecker.AccessState getState() {
        return stateTracker.getAccessState();
    }

}
