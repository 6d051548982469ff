package com.tm.events.screen;

import android.os.Build;

import com.tm.w.foreground.UsageEvent;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;
import com.lanberio.runtime.RuntimeHub;
import com.tm.prefs.AppPrefs;
import com.tm.consent.EventFilter;
import com.tm.consent.grouping.DayHourKey;
import com.tm.consent.grouping.EntryGroups;
import com.tm.consent.grouping.Key;
import com.tm.consent.grouping.KeyType;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reports screen-on sessions per day and hour, with count and total duration.
 */
public class ScreenUsageReporter {
    long lastUsageTs;


    public ScreenUsageReporter() {
        long now = SystemInfo.getCurrentTime();
        // Restores the start of the report window across restarts.
        lastUsageTs = AppPrefs.getScreenLastTrigger(now);
    }

    /**
     * Create and return a string to describe the recorded screen state events.
     *
     * @param jb string buffer to insert the json data
     * @return true if the report was appended, false if the API level is not supported
     */
    public boolean appendScreenUsage(StringBuilder jb) {
        if (RuntimeHub.getSdkVersion() < Build.VERSION_CODES.P) {
            // Only support API level 28 and above
            return false;
        }
        long startTs = lastUsageTs;
        long endTs = SystemInfo.getCurrentTime();

        // Retrieve the screen events
        List<UsageEvent> screenOnOffEvents = filterScreenEvents(RuntimeHub.getUsageStatsProvider().queryEvents(startTs, endTs));
        List<ScreenSession> events = pairScreenSessions(screenOnOffEvents);


        // Aggregate the on time events
        EntryGroups<ScreenSession> aggregates = new EntryGroups<ScreenSession>(new EntryGroups.KeyMapper<ScreenSession>() {
            @Override
            public Key toKey(ScreenSession screenEvent) {
                // A session counts fully to the hour it started in, even when it runs past that
                // hour.
                return new DayHourKey(screenEvent.startTs);
            }

            @Override
            public KeyType getKeyType() {
                return KeyType.DAY_HOUR;
            }
        });
        aggregates.addAll(events);

        // Create the json reply
        String reportString =
                new JsonBuilder()
                        .putJsonObject("screenusage", new JsonBuilder()
                                .putInt("version", 1)
                                .putString("startTs", DateUtil.describeTimestamp(startTs))
                                .putString("endTs", DateUtil.describeTimestamp(endTs))
                                .putJsonObject("aggregates", buildScreenAggregates(aggregates.getMapper().getKeyType(), aggregates.getGroups())))
                        .toString();
        // The window is advanced only after the report is appended, so a throw above leaves the
        // next call covering the same range again.
        jb.append(reportString);
        // Save the current time to compute the next time range
        saveLastUsageTs(endTs);

        return true;
    }

    /**
     * Build the json for each aggregate
     *
     * @param keyType    aggregated by
     * @param aggregates events
     * @return the json builder
     */
    private JsonBuilder buildScreenAggregates(KeyType keyType, HashMap<Key, List<ScreenSession>> aggregates) {
        JsonBuilder builder = new JsonBuilder().putInt("type", keyType.getValue());
        for (Key key : aggregates.keySet()) {
            List<ScreenSession> events = aggregates.get(key);
            builder.putJsonObject("entry", new JsonBuilder()
                    .putObject("key", key)
                    .putInt("cnt", events.size())
                    .putLong("dur", totalDuration(events)));
        }
        return builder;
    }

    /**
     * The total screen on duration
     *
     * @param screenEvents screen sessions to sum up
     * @return total screen on duration in ms
     */
    static long totalDuration(List<ScreenSession> screenEvents) {
        // Null gives 0.
        long sum = 0;
        if (screenEvents == null) {
            return sum;
        }
        for (ScreenSession screenEvent : screenEvents) {
            sum += screenEvent.durationMs();
        }
        return sum;
    }

    /**
     * Save the given time in the preferences
     *
     * @param now end of the reported time range
     */
    private void saveLastUsageTs(long now) {
        this.lastUsageTs = now;
        AppPrefs.setScreenLastTrigger(now);
    }

    /**
     * Pair the screen on and screen off events together into a session. The screen off event
     * must follow after the screen on event.
     *
     * @param dataEvents screen on and off events
     * @return empty list if there is no data
     */
    static List<ScreenSession> pairScreenSessions(List<UsageEvent> dataEvents) {
        List<ScreenSession> result = new ArrayList<>();
        if (dataEvents == null) {
            return result;
        }

        // Sorts the filtered list in place; pairing needs time order.
        List<UsageEvent> events = sortByTime(dataEvents);
        // 0 means no open screen-on event.
        long lastScreenOn = 0;
        for (UsageEvent event : events) {
            if (event.getType() == UsageEvent.UsageEventType.SCREEN_INTERACTIVE) {
                // A second screen-on without an off replaces the first, dropping it.
                lastScreenOn = event.getTimestamp();
                continue;
            }
            if (event.getType() == UsageEvent.UsageEventType.SCREEN_NON_INTERACTIVE) {
                // An off with no open on, or not later than it, is ignored. A session still open
                // at the end of the window gives no entry.
                if ((event.getTimestamp() > lastScreenOn) && (lastScreenOn > 0)) {
                    result.add(new ScreenSession(lastScreenOn, event.getTimestamp()));
                    lastScreenOn = 0;
                }

            }

        }
        return result;
    }

    /**
     * Filter all screen on and off events
     *
     * @param dataEvents usage events to filter
     * @return the filtered events
     */
    static List<UsageEvent> filterScreenEvents(List<UsageEvent> dataEvents) {
        if (dataEvents == null) {
            return new ArrayList<>();
        }
        // Filter all screen on and off events
        List<UsageEvent.UsageEventType> types = new ArrayList<>();
        types.add(UsageEvent.UsageEventType.SCREEN_INTERACTIVE);
        types.add(UsageEvent.UsageEventType.SCREEN_NON_INTERACTIVE);
        return EventFilter.filterEventsByType(dataEvents, types);
    }

    /**
     * Sort the given events by timestamp smallest to largest
     *
     * @param dataEvents usage events to sort in place
     * @return the sorted events
     */
    static List<UsageEvent> sortByTime(List<UsageEvent> dataEvents) {
        // Sorts the list passed in, so the caller's list changes too.
        if (dataEvents == null) {
            return new ArrayList<>();
        }
        // Sort by timestamp, smallest to largest
        Collections.sort(dataEvents, (left, right)
                -> Long.compare(
                left.getTimestamp(), right.getTimestamp()));
        return dataEvents;
    }
}
