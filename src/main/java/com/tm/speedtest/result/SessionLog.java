/*
 * Records timed events for one session and serializes them into a compact string delimited by
 * braces. Each event is stored in two places: its time relative to the session start goes into a
 * list of timestamps for its event type, and its values go into a matching list of string lists at
 * the same index. Both lists are keyed by the event type's id in sparse arrays. serialize writes
 * the version and the start and end descriptions, then one section for each event type that has
 * entries, in enum declaration order.
 */
package com.tm.speedtest.result;

import android.util.SparseArray;

import com.tm.location.SystemInfo;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class SessionLog {

    /**
     * Written first as "v{1}" at the start of every serialized log.
     */
    private static final int LOG_VERSION = 1;

    /**
     * shortName becomes the section tag in the serialized output, and id is the key into both
     * sparse arrays.
     */
    public enum EventType {
        OnInit(0, "ini"),
        OnPrepared(1, "pre"),
        OnVideoStarted(2, "sta"),
        OnCompletion(3, "com"),
        OnInfo(4, "inf"),
        OnError(5, "err"),
        OnTimeOut(6, "tim"),
        OnVideoSizeChanged(7, "siz"),
        OnCanceled(8, "can");

        private final int id;
        private final String shortName;

        EventType(int id, String shortName) {
            this.id = id;
            this.shortName = shortName;
        }

        final int getId() {
            return id;
        }
    }

    /**
     * Used only to format the "dtS" part; the elapsed start below is the baseline for event
     * offsets.
     */
    private final long referenceStartTimestamp;
    private final long startTimestampElapsed;
    /**
     * Stays 0 until setReferenceEndTimestamp is called, and serializeTo formats whatever value it
     * holds.
     */
    private long referenceEndTimestamp;
    /**
     * For each event id, this holds one value list per occurrence, index-aligned with the list in
     * timestampsByEvent.
     */
    SparseArray<List<List<String>>> stringsByEvent;
    SparseArray<List<Long>> timestampsByEvent;

    public SessionLog(final long startTimestamp, final long startTimestampElapsed) {
        this.referenceStartTimestamp = startTimestamp;
        this.startTimestampElapsed = startTimestampElapsed;
        referenceEndTimestamp = 0;
        stringsByEvent = new SparseArray<>();
        timestampsByEvent = new SparseArray<>();
    }

    /**
     * Uses the current elapsed realtime and stores an empty value list, so the timestamp list and
     * the value list stay the same length.
     */
    public void recordEvent(final EventType eventType) {
        storeEvent(eventType, SystemInfo.elapsedRealtime(), null);
    }

    public void recordEvent(final EventType eventType, final int[] values) {
        recordEventAt(eventType, values, SystemInfo.elapsedRealtime());
    }

    /**
     * Package-visible variant with an explicit timestamp. Each int is converted with
     * Integer.toString, and an empty array produces an empty value list.
     */
    void recordEventAt(final EventType eventType, final int[] values, final long timestamp) {
        ArrayList<String> strings = new ArrayList<>();
        for (final int value : values) {
            strings.add(Integer.toString(value));
        }
        storeEvent(eventType, timestamp, strings);
    }

    private void storeEvent(
            final EventType eventType, final long timestamp, final ArrayList<String> strings) {
        // Returns without recording anything if either map is null.
        if (timestampsByEvent == null || stringsByEvent == null) {
            return;
        }

        List<Long> timestamps = timestampsByEvent.get(eventType.getId());
        List<List<String>> vals = stringsByEvent.get(eventType.getId());
        if (timestamps == null) {
            timestamps = new ArrayList<>();
        }
        if (vals == null) {
            vals = new ArrayList<>();
        }
        timestamps.add(getElapsedTime(timestamp));
        // The list is put back every time because a newly created list exists only in this method
        // until it is stored.
        timestampsByEvent.put(eventType.id, timestamps);
        if (strings == null) {
            vals.add(new ArrayList<String>());
        } else {
            vals.add(strings);
        }
        stringsByEvent.put(eventType.id, vals);
    }

    private long getElapsedTime(final long timestamp) {
        // Taking the absolute difference keeps the offset positive for an event before the start:
        // with a baseline of 1000, events at 1250 and at 750 both give 250.
        return Math.abs(startTimestampElapsed - timestamp);
    }

    public void setReferenceEndTimestamp(final long referenceEndTimestamp) {
        this.referenceEndTimestamp = referenceEndTimestamp;
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder(512);
        serializeTo(sb);
        return sb.toString();
    }

    /**
     * With an OnError event recorded 250 after the start with values 3 and 7, the output ends with
     * "err{x{d{250}v{3|7}}}", after "v{1}dtS{...}dtE{...}".
     */
    void serializeTo(final StringBuilder sb) {
        sb.append("v").append("{").append(LOG_VERSION).append("}");
        sb.append("dtS").append("{").append(DateUtil.describeTimestamp(referenceStartTimestamp)).append("}");
        sb.append("dtE").append("{").append(DateUtil.describeTimestamp(referenceEndTimestamp)).append("}");
        for (final EventType ev : EventType.values()) {
            appendEventSection(sb, ev, timestampsByEvent.get(ev.getId()), stringsByEvent.get(ev.getId()));
        }
    }

    void appendEventSection(final StringBuilder sb, final EventType ev, final List<Long> timestamps,
                            final List<List<String>> strings) {
        // Event types that were never recorded produce no section at all.
        if (timestamps == null || timestamps.isEmpty()) {
            return;
        }
        sb.append(ev.shortName).append("{");
        sb.append(joinEvents(timestamps, strings, "|"));
        sb.append("}");
    }

    /**
     * Entries are concatenated with no separator; the separator appears only between values inside
     * one entry. The loop runs over the value list's size and reads the timestamp at the same
     * index, which works because storeEvent always adds one of each.
     */
    static String joinEvents(final List<Long> timestamps, final List<List<String>> list,
                             final String separator) {
        StringBuilder builder = new StringBuilder();
        if (list == null || list.isEmpty()) {
            return builder.toString();
        }
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            formatEntry(timestamps.get(i), list.get(i), builder, separator);
        }
        return builder.toString();
    }

    /**
     * An entry with no values writes only its time, for example "x{d{120}}".
     */
    private static String formatEntry(
            final Long timestamp, final List<String> list, final StringBuilder builder, final String v) {
        builder.append("x").append("{");
        builder.append("d").append("{").append(timestamp).append("}");
        if (list != null && !list.isEmpty()) {
            builder.append("v").append("{");
            appendJoined(builder, list, v);
            builder.append("}");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * For example, ["3","7"] joined with "|" appends "3|7", with no trailing separator.
     */
    static void appendJoined(final StringBuilder builder, final List<String> list,
                             final String separator) {
        if (list == null || list.isEmpty()) {
            return;
        }
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final String val = list.get(i);
            builder.append(val);
            if (i < size - 1) {
                builder.append(separator);
            }
        }
    }
}
