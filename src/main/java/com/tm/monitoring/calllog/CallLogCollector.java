package com.tm.monitoring.calllog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Process;
import android.provider.CallLog;

import com.tm.location.SystemInfo;
import com.tm.message.MessageEncoder;
import com.tm.monitoring.NetPerformMonitor;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the calls of the last day from the device's call log.
 */
public class CallLogCollector {

    private static final long WINDOW_MS = 24L * 60L * 60L * 1000L;

    private final TreeMap<Long, CallLogEntry> entries = new TreeMap<>();
    private boolean collected = false;

    /**
     * Reads the call log.
     *
     * @param refresh true to read it again, false to read it only if it was never read
     */
    public synchronized void collectCallLog(boolean refresh) {
        if (collected && !refresh) {
            return;
        }
        Context context = NetPerformMonitor.getContext();
        if (context == null || context.checkPermission(Manifest.permission.READ_CALL_LOG, Process.myPid(),
                Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        long since = SystemInfo.getCurrentTime() - WINDOW_MS;
        String[] projection = {CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                    CallLog.Calls.DATE + " >= ?", new String[]{String.valueOf(since)}, CallLog.Calls.DATE + " ASC");
            if (cursor == null) {
                return;
            }
            entries.clear();
            while (cursor.moveToNext()) {
                long date = cursor.getLong(0);
                entries.put(date, new CallLogEntry(date, cursor.getInt(1), cursor.getInt(2), hashNumber(cursor.getString(3))));
            }
            collected = true;
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String hashNumber(String number) {
        if (number == null || number.isEmpty()) {
            return "";
        }
        return Long.toHexString(MessageEncoder.hashToLong(number.substring(Math.max(0, number.length() - 6))));
    }

    /**
     * @return a copy of the calls read, by start time
     */
    public synchronized TreeMap<Long, CallLogEntry> getEntries() {
        return new TreeMap<>(entries);
    }

    /**
     * @return the call that started closest to the given start time within the given period, or null
     */
    public synchronized CallLogEntry findClosestEntry(long tsStart, long tsEnd) {
        CallLogEntry closest = null;
        long bestDelta = Long.MAX_VALUE;
        for (Map.Entry<Long, CallLogEntry> entry : entries.entrySet()) {
            long ts = entry.getKey();
            if (ts < tsStart - 60000L || ts > tsEnd) {
                continue;
            }
            long delta = Math.abs(ts - tsStart);
            if (delta < bestDelta) {
                bestDelta = delta;
                closest = entry.getValue();
            }
        }
        return closest;
    }

    /**
     * Appends the calls started at or after the given time, or all calls if it is null.
     */
    public synchronized void appendEntries(StringBuilder sb, Long since) {
        for (Map.Entry<Long, CallLogEntry> entry : entries.entrySet()) {
            if (since == null || entry.getKey() >= since) {
                entry.getValue().appendTo(sb);
            }
        }
    }
}
