package com.tm.events.apps;

import android.os.Build;

import com.tm.w.foreground.UsageEvent;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;
import com.lanberio.runtime.RuntimeHub;
import com.tm.prefs.AppPrefs;
import com.tm.consent.EventFilter;
import com.tm.consent.grouping.EntryGroups;
import com.tm.consent.grouping.Key;
import com.tm.consent.grouping.KeyType;
import com.tm.consent.grouping.PackageDayHourKey;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Counts deduplicated user interaction events per package and hour since the last report.
 */
public class NotificationUsageReporter {
    long lastReportTime;

    public NotificationUsageReporter() {
        long now = SystemInfo.getCurrentTime();
        // Restores the start of the report window across restarts.
        lastReportTime = AppPrefs.getNotificationLastTrigger(now);
    }

    /**
     * Create and return a string to describe the recorded notification events.
     *
     * @param jb string buffer to insert the json data
     * @return true if the report was appended, false if the API level is not supported
     */
    public boolean appendNotifications(StringBuilder jb) {
        // Returns without moving the window, so it keeps growing until supported.
        if (RuntimeHub.getSdkVersion() < Build.VERSION_CODES.M) {
            // Only support API level 23 and above
            return false;
        }

        long startTs = lastReportTime;
        long endTs = SystemInfo.getCurrentTime();

        // Retrieve the usage events
        List<UsageEvent> notificationEvents = RuntimeHub.getUsageStatsProvider().queryEvents(startTs, endTs);
        List<PackageEvent> events = toAppEvents(notificationEvents);

        // Aggregate the package events
        EntryGroups<PackageEvent> aggregates = new EntryGroups<PackageEvent>(new EntryGroups.KeyMapper<PackageEvent>() {
            @Override
            public Key toKey(PackageEvent user) {
                // Groups by package and by the day and hour of the event.
                return new PackageDayHourKey(user.packageName, user.timestamp);
            }

            @Override
            public KeyType getKeyType() {
                return KeyType.PACKAGE_DAY_HOUR;
            }
        });
        aggregates.addAll(events);

        // Create the json reply
        String reportString =
                new JsonBuilder()
                        .putJsonObject("Notifications", new JsonBuilder()
                                .putInt("version", 1)
                                .putString("startTs", DateUtil.describeTimestamp(startTs))
                                .putString("endTs", DateUtil.describeTimestamp(endTs))
                                .putJsonObject("aggregates", buildAggregateEntries(aggregates.getMapper().getKeyType(), aggregates.getGroups())))
                        .toString();
        // The window is advanced only after the report is appended, so a throw above leaves the
        // next call covering the same range again.
        jb.append(reportString);
        // Save the current time to compute the next time range
        saveLastReportTime(endTs);

        return true;
    }

    /**
     * Build the json for each aggregate
     *
     * @param keyType    aggregated by
     * @param aggregates events
     * @return the json builder
     */
    private JsonBuilder buildAggregateEntries(KeyType keyType, HashMap<Key, List<PackageEvent>> aggregates) {
        JsonBuilder builder = new JsonBuilder().putInt("type", keyType.getValue());
        for (Key key : aggregates.keySet()) {
            List<PackageEvent> events = aggregates.get(key);
            // Each group adds one "entry" object, with the number of deduplicated events as its
            // count.
            builder.putJsonObject("entry", new JsonBuilder()
                    .putObject("key", key)
                    .putInt("cnt", events.size()));
        }
        return builder;
    }

    /**
     * Save the given time in the preferences
     *
     * @param now end of the reported time range
     */
    private void saveLastReportTime(long now) {
        this.lastReportTime = now;
        AppPrefs.setNotificationLastTrigger(now);
    }

    /**
     * Maps the user interaction events to package events. Repeated events of the
     * same package within two seconds are counted once.
     *
     * @param dataEvents usage events to convert
     * @return package events, empty if no user interaction events happened
     */
    static List<PackageEvent> toAppEvents(List<UsageEvent> dataEvents) {
        List<PackageEvent> events = new ArrayList<>();

        if (dataEvents == null) {
            return events;
        }
        // Filter all user interaction events
        List<UsageEvent.UsageEventType> types = new ArrayList<>();
        types.add(UsageEvent.UsageEventType.USER_INTERACTION);
        List<UsageEvent> userInteractions = EventFilter.filterEventsByType(dataEvents, types);

        // With these start values the first event is counted for any timestamp above 2000 or any
        // non-empty package.
        long lastTime = 0;
        String lastPackage = "";
        for (UsageEvent event : userInteractions) {
            // Compared to the last counted event, in filter order; not sorted here. Example: one
            // package at 0, 1500 and 3000 ms keeps 0 and 3000. A different package is always
            // counted.
            if (((event.getTimestamp() - lastTime) > 2000) ||
                    (!lastPackage.equals(event.getPackageName()))) {
                events.add(new PackageEvent(event.getTimestamp(), event.getPackageName()));
                lastTime = event.getTimestamp();
                lastPackage = event.getPackageName();
            }

        }
        return events;
    }
}
