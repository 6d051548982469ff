/*
 * Measures how long the phone spends in each telephony service state. onServiceStateChanged
 * credits the elapsed-realtime span of the previous state to one of four millisecond counters,
 * which are restored from preferences and saved back to them at most once a minute. When a span
 * crosses midnight, accumulateTime splits it between the days, and rotateDailyStats snapshots the
 * counters as that day's DailyStats, keyed by day of year. As a pending task, canExecute and
 * execute hand the snapshot to the traffic database; flushAndReset then zeroes the counters while
 * carrying unreported deltas forward. buildReport emits the seconds gained per interval, and
 * appendStats emits yesterday's totals.
 */
package com.tm.qos;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.consent.Logger;
import com.tm.consent.PendingTask;
import com.tm.consent.TrafficDatabase;
import com.tm.timeutil.DateUtil;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class calculates statistics about device network coverage.
 * The amount of time spent in the following statuses is captured for each day:
 * - In service
 * - Limited service (only emergency calls)
 * - Out of service
 * - Power off
 *
 */
public class QosTracker implements PendingTask {

    /**
     * Last known ServiceState value; -1 means there is no baseline yet, for example because the
     * SIM is not ready, and the next event then only sets the baseline.
     */
    private int serviceState;
    /**
     * Wall-clock time of the last state change, used to tell whether a span crosses midnight.
     */
    private final Calendar stateCalendar = new GregorianCalendar();
    /**
     * Wall-clock time of the last database store; its day of year keys the daily snapshot.
     */
    private final Calendar storeCalendar = new GregorianCalendar();
    /**
     * Scratch calendar, overwritten by several methods before each use.
     */
    private final Calendar tempCalendar = new GregorianCalendar();
    /**
     * Daily snapshots keyed by day of year, 1 to 366, kept sorted so pruneOldStats can remove
     * whole key ranges.
     */
    private TreeMap<Integer, DailyStats> dailyStats = new TreeMap<>();
    /**
     * Snapshot waiting to be saved; a non-null value is what makes canExecute return true.
     */
    private DailyStats currentDay = null;
    private int lastDayIndex = -1;

    /**
     * Counters in milliseconds, restored from preferences so that totals survive a restart.
     */
    private long inServiceMs = AppPrefs.getLong("qos.inservice", 0L);
    private long emergencyOnlyMs = AppPrefs.getLong("qos.emergencyonly", 0L);
    private long outOfServiceMs = AppPrefs.getLong("qos.outofservice", 0L);
    private long powerOffMs = AppPrefs.getLong("qos.poweroff", 0L);
    /**
     * Elapsed realtime rather than wall clock, so span lengths are not changed by clock
     * adjustments.
     */
    private long lastStateTimeMs = 0;
    /**
     * Wall-clock time of the last counter write, used to throttle persistCounters.
     */
    private long lastUpdateTs;

    /**
     * Creates a QosTracker with the counters stored in the preferences.
     */
    public QosTracker() {
        // With no stored store time, the current time is used, so today counts as the store day.
        storeCalendar.setTimeInMillis(AppPrefs.getLong("qos.last_db_store", SystemInfo.getCurrentTime()));
        // Starts as the provider's current state, or -1 when it has none.
        this.serviceState = RuntimeHub.getNetworkProvider().getServiceState().getStateOrDefault(-1);
        this.lastStateTimeMs = SystemInfo.elapsedRealtime();
        this.lastUpdateTs = SystemInfo.getCurrentTime();
    }

    private void persistCounters(long ts, long inService, long emergencyOnly, long outOfService, long powerOff, boolean reset) {
        try {
            // Writes at most once per 60 seconds of wall-clock change, in either direction, unless
            // reset forces the write; skipped calls leave the saved values behind the in-memory
            // counters until a later write.
            if (Math.abs(ts - lastUpdateTs) > 60000L || reset) {
                lastUpdateTs = ts;
                PrefsEditor prefsEditor = new PrefsEditor();
                prefsEditor.putLong("qos.inservice", inService);
                prefsEditor.putLong("qos.emergencyonly", emergencyOnly);
                prefsEditor.putLong("qos.outofservice", outOfService);
                prefsEditor.putLong("qos.poweroff", powerOff);
                prefsEditor.apply();
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Restores statistics that have been saved in the database.
     *
     * @param dataHelper the database helper.
     */
    public void restoreFromDatabase(TrafficDatabase dataHelper) {
        try {
            // If loading fails, the map held before is kept.
            dailyStats = dataHelper.loadQosEntries();
        } catch (Exception e) {
            Logger.logException("RO.QOS", e, "restore from database: QOS.deserialize");
        }
    }

    // Gets the time slice for today so far.
    private long accumulateTime(final long now) {
        // Get current time for comparison with service state timestamp.
        tempCalendar.setTimeInMillis(SystemInfo.getCurrentTime());

        // Still today?
        if (stateCalendar.get(Calendar.DAY_OF_YEAR) == tempCalendar.get(Calendar.DAY_OF_YEAR)) {
            // Yes. Return the time difference as is.
            return now - lastStateTimeMs;
        } else {
            // No. Calculate the time difference in the state for last day.
            long h = tempCalendar.get(Calendar.HOUR_OF_DAY) * 3600000L;
            // h + m + s is the time elapsed since today's midnight, without milliseconds.
            long m = tempCalendar.get(Calendar.MINUTE) * 60000L;
            long s = tempCalendar.get(Calendar.SECOND) * 1000L;
            // The wall-clock span since the last state change.
            long tvalue = tempCalendar.getTimeInMillis() - stateCalendar.getTimeInMillis();
            long tvalue2 = 0;
            long tvalue1;

            if (tvalue < 0) {
                // This should never happen (last timestamp must be in past).
                tvalue1 = now - lastStateTimeMs;
            } else {
                long elapsed = now - lastStateTimeMs;
                // This is the part of the span before midnight, scaled to the elapsed-realtime
                // span. A state set at 22:00 and read at 02:00 gives tvalue 4 h and h + m + s 2 h;
                // with elapsed also 4 h, tvalue2 is 2 h credited to yesterday and tvalue1 is 2 h
                // returned for today.
                tvalue2 = (tvalue - (h + m + s)) * elapsed / tvalue;
                tvalue1 = elapsed - tvalue2;
            }

            // Store the state time from yesterday.
            switch (serviceState) {
                // Yesterday's share goes to the counter of the state in effect; any other value,
                // such as -1, adds nothing.
                case ServiceState.STATE_IN_SERVICE:
                    inServiceMs += tvalue2;
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    emergencyOnlyMs += tvalue2;
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    outOfServiceMs += tvalue2;
                    break;
                case ServiceState.STATE_POWER_OFF:
                    powerOffMs += tvalue2;
                    break;
            }
            // The snapshot is taken after yesterday's share has been added, so it includes that
            // share but not tvalue1, which the caller adds afterwards.
            rotateDailyStats();

            return tvalue1;
        }
    }

    // Stores the negated unreported deltas so the next report continues after the counters are reset.
    private void saveConnectionDeltas() {
        try {
            // Baselines left by the last buildReport call, or by the previous run of this method.
            final long inServiceLast = AppPrefs.getLong("qos_connect.inservice", 0L);
            final long emergencyOnlyLast = AppPrefs.getLong("qos_connect.emergencyonly", 0L);
            final long outOfServiceLast = AppPrefs.getLong("qos_connect.outofservice", 0L);
            final long powerOffLast = AppPrefs.getLong("qos_connect.poweroff", 0L);

            // Stores minus the unreported delta. A counter of 5000 with baseline 3000 gives -2000;
            // after resetCounters zeroes the counter and it grows to 1000, buildReport reports
            // (1000 - (-2000)) / 1000 = 3 s, so no time is lost across the reset.
            final long inServiceNewValue = -(inServiceMs - inServiceLast);
            final long emergencyOnlyNewValue = -(emergencyOnlyMs - emergencyOnlyLast);
            final long outOfServiceNewValue = -(outOfServiceMs - outOfServiceLast);
            final long powerOffNewValue = -(powerOffMs - powerOffLast);

            final PrefsEditor prefsEditor = new PrefsEditor();
            prefsEditor.putLong("qos_connect.inservice", inServiceNewValue);
            prefsEditor.putLong("qos_connect.emergencyonly", emergencyOnlyNewValue);
            prefsEditor.putLong("qos_connect.outofservice", outOfServiceNewValue);
            prefsEditor.putLong("qos_connect.poweroff", powerOffNewValue);
            prefsEditor.apply();
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    // Sets a new daily statistic value (for each day).
    private void rotateDailyStats() {
        // Calculate the seconds for the last day
        if (currentDay == null) {
            // Created only when no snapshot is pending, so a second rotation before execute saves
            // keeps the earlier snapshot; values are whole seconds, truncated.
            currentDay = new DailyStats(
                    (int) (inServiceMs / 1000),
                    (int) (emergencyOnlyMs / 1000),
                    (int) (outOfServiceMs / 1000),
                    (int) (powerOffMs / 1000));
        }

        // Keyed by the day of the last store rather than by today.
        int day = storeCalendar.get(Calendar.DAY_OF_YEAR);
        if (dailyStats.containsKey(day)) {
            // Replace day value.
            dailyStats.remove(day);
            dailyStats.put(day, currentDay);
        } else {
            // Add a new day.
            dailyStats.put(day, currentDay);
        }
    }

    /**
     * Forces the QosTracker to update the current service state.
     *
     */
    public void updateCurrentState() {
        // Feeds the current state back through onServiceStateChanged, which credits the time up to
        // now without changing the state.
        ServiceState ss = new ServiceState();
        ss.setState(serviceState);
        onServiceStateChanged(ss);
    }

    /**
     * Callback to the phone listener to react on changes in the phone service state.
     *
     * @param serviceState the new service state
     */
    public void onServiceStateChanged(final ServiceState serviceState) {
        try {
            // Without a ready SIM, tracking pauses: state -1 makes the next event start a fresh
            // baseline, and the time in between is not credited.
            if (RuntimeHub.getNetworkProvider().getSimState() != TelephonyManager.SIM_STATE_READY) {
                this.serviceState = -1;
                return;
            }

            if (this.serviceState == -1) {
                // Set initial state.
                this.serviceState = serviceState.getState();
                lastStateTimeMs = SystemInfo.elapsedRealtime();
                tempCalendar.setTimeInMillis(SystemInfo.getCurrentTime());
                // If the store day differs from today, the pending day is snapshotted before any
                // new time is counted, and stateCalendar moves to now.
                if (storeCalendar.get(Calendar.DAY_OF_YEAR) != tempCalendar.get(Calendar.DAY_OF_YEAR)) {
                    // Day changed.
                    rotateDailyStats();
                    stateCalendar.setTimeInMillis(SystemInfo.getCurrentTime());
                }
                // No time is credited for the initial event.
                return;
            }

            long now = SystemInfo.elapsedRealtime();

            // Accumulate the time for previous state.
            long tvalue = accumulateTime(now);

            // The span is credited to the state that was in effect, not to the new one.
            switch (this.serviceState) {
                case ServiceState.STATE_IN_SERVICE:
                    inServiceMs += tvalue;
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    emergencyOnlyMs += tvalue;
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    outOfServiceMs += tvalue;
                    break;
                case ServiceState.STATE_POWER_OFF:
                    powerOffMs += tvalue;
                    break;
            }

            // Throttled by persistCounters, so most calls only update memory.
            persistCounters(SystemInfo.getCurrentTime(), inServiceMs, emergencyOnlyMs, outOfServiceMs, powerOffMs, false);

            // Set new state.
            this.serviceState = serviceState.getState();
            // The new state's span starts now, on both the elapsed-realtime and the wall clock.
            lastStateTimeMs = now;
            stateCalendar.setTimeInMillis(SystemInfo.getCurrentTime());
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Zeroes the counters and marks now as the new store day, so later snapshots are keyed to
     * today.
     */
    private void resetCounters() {
        // Zero the counters.
        inServiceMs = 0;
        outOfServiceMs = 0;
        emergencyOnlyMs = 0;
        powerOffMs = 0;

        long now = SystemInfo.getCurrentTime();
        try {
            PrefsEditor pe = new PrefsEditor();
            pe.putLong("qos.last_db_store", now);
            pe.apply();
            storeCalendar.setTimeInMillis(now);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        // don't defer - we've already zeroed the counters in memory and if not stored, these are lost
        persistCounters(now, 0, 0, 0, 0, true);
    }

    // Removes entries outside the last 60 days.
    private void pruneOldStats() {
        // Keys are days of year, so the 60-day window is cut in day numbers. On day 100, keys
        // below 40 and from 100 up are removed. On day 30, keys 30 to 334 are removed, keeping 1
        // to 29 and 335 onward from the end of the previous year.
        tempCalendar.setTimeInMillis(SystemInfo.getCurrentTime());
        int cEnd = tempCalendar.get(Calendar.DAY_OF_YEAR);
        Set<Integer> keys = new HashSet<>();

        if (cEnd > 60) {
            keys.addAll(dailyStats.headMap(cEnd - 60).keySet());
            keys.addAll(dailyStats.tailMap(cEnd).keySet());
        } else {
            keys.addAll(dailyStats.subMap(cEnd, cEnd + 305).keySet());
        }

        for (Integer key : keys) {
            dailyStats.remove(key);
        }
    }

    /**
     * Resets the statistics
     *
     */
    public void resetStats() {
        // Zeroed counters are written at once, without the throttle; the qos_connect baselines and
        // any pending snapshot are left as they are.
        inServiceMs = 0;
        emergencyOnlyMs = 0;
        outOfServiceMs = 0;
        powerOffMs = 0;

        final PrefsEditor prefsEditor = new PrefsEditor();
        prefsEditor.putLong("qos.inservice", inServiceMs);
        prefsEditor.putLong("qos.emergencyonly", emergencyOnlyMs);
        prefsEditor.putLong("qos.outofservice", outOfServiceMs);
        prefsEditor.putLong("qos.poweroff", powerOffMs);
        prefsEditor.apply();

        dailyStats.clear();
        lastStateTimeMs = SystemInfo.elapsedRealtime();
        stateCalendar.setTimeInMillis(SystemInfo.getCurrentTime());
        storeCalendar.setTimeInMillis(SystemInfo.getCurrentTime());
    }

    /**
     * Writes the statistics of yesterday to a builder.
     *
     * @param sb the target builder.
     */
    public void appendStats(StringBuilder sb) {
        // Brings the counters up to date first, which may also rotate the day.
        updateCurrentState();
        // Going back exactly 24 hours selects yesterday's day-of-year key.
        tempCalendar.setTimeInMillis(SystemInfo.getCurrentTime() - 24 * 3600000L);
        int day = tempCalendar.get(Calendar.DAY_OF_YEAR);
        DailyStats dss = dailyStats.get(day);
        if (dss != null) {
            sb.append("QOS{v{2}");
            // The reported timestamp is yesterday at 23:00:00.000 local time.
            tempCalendar.set(Calendar.HOUR_OF_DAY, 23);
            tempCalendar.set(Calendar.MINUTE, 0);
            tempCalendar.set(Calendar.SECOND, 0);
            tempCalendar.set(Calendar.MILLISECOND, 0);
            // Output shape is QOS{v{2}e{time#in#emergency#out#off}}, with the four values in
            // seconds.
            sb.append('e').append('{');
            sb.append(DateUtil.describeTimestamp(tempCalendar.getTimeInMillis())).append('#');
            sb.append(dss.getInServiceSeconds()).append('#');
            sb.append(dss.getEmergencyOnlySeconds()).append('#');
            sb.append(dss.getOutOfServiceSeconds()).append('#');
            sb.append(dss.getPowerOffSeconds());
            sb.append('}');
            sb.append('}');
        }
    }

    /**
     * Emits qos{in#emergency#out#off#state} with the seconds gained since the previous report,
     * then makes the current counters the new baseline.
     */
    public StringBuilder buildReport() {
        updateCurrentState();

        StringBuilder sb = new StringBuilder();
        sb.append("qos{");

        // This is an interval
        try {
            final long inServiceLast = AppPrefs.getLong("qos_connect.inservice", 0L);
            final long emergencyOnlyLast = AppPrefs.getLong("qos_connect.emergencyonly", 0L);
            final long outOfServiceLast = AppPrefs.getLong("qos_connect.outofservice", 0L);
            final long powerOffLast = AppPrefs.getLong("qos_connect.poweroff", 0L);

            // Seconds are truncated, and the baseline moves to the full counter: 12,345 ms since
            // the baseline reports 12, and the remaining 345 ms do not appear in a later report.
            final long inServiceNewValue = (int) ((inServiceMs - inServiceLast) / 1000);
            final long emergencyOnlyNewValue = (int) ((emergencyOnlyMs - emergencyOnlyLast) / 1000);
            final long outOfServiceNewValue = (int) ((outOfServiceMs - outOfServiceLast) / 1000);
            final long powerOffNewValue = (int) ((powerOffMs - powerOffLast) / 1000);


            final PrefsEditor prefsEditor = new PrefsEditor();
            prefsEditor.putLong("qos_connect.inservice", inServiceMs);
            prefsEditor.putLong("qos_connect.emergencyonly", emergencyOnlyMs);
            prefsEditor.putLong("qos_connect.outofservice", outOfServiceMs);
            prefsEditor.putLong("qos_connect.poweroff", powerOffMs);
            prefsEditor.apply();

            sb.append(inServiceNewValue).append('#');
            sb.append(emergencyOnlyNewValue).append('#');
            sb.append(outOfServiceNewValue).append('#');
            sb.append(powerOffNewValue);
            // Ends with the raw current state, which is -1 while no baseline is set.
            sb.append('#').append(serviceState);
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        } finally {
            // The closing brace is appended even if reading or writing the preferences fails.
            sb.append('}');
        }
        return sb;
    }

    @Override
    public void execute(TrafficDatabase db) {
        // A local copy, so the value saved is the same one that was checked.
        DailyStats currentDay = this.currentDay;
        if (currentDay != null) {
            // lastDayIndex is the store day captured by canExecute.
            boolean result = db.saveQosEntry(currentDay, lastDayIndex, 60);
            if (result) {
                // now the data has been persisted, so clear the in-memory representation, which was there as a store-and-forward buffer.
                flushAndReset();
            }
        }
    }

    @Override
    public boolean canExecute() {
        if (currentDay != null) {
            // Captures the store day here, so execute keys the save to it.
            lastDayIndex = storeCalendar.get(Calendar.DAY_OF_YEAR);
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        // Drops the snapshot whether or not execute saved it.
        currentDay = null;
    }

    private void flushAndReset() {
        currentDay = null;

        // Deltas must be saved from the counters before resetCounters zeroes them, or the
        // unreported time would be lost.
        saveConnectionDeltas();
        resetCounters();
        pruneOldStats();
    }
}
