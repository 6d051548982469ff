package com.tm.consent;

import java.util.ArrayList;
import java.util.List;

import com.tm.w.foreground.UsageEvent;

public class EventFilter {

    /**
     * Filter a list of usage events where only items in the include list will remain.
     * @param usageEvents The list of usage events.
     * @param includeList Types of events to include.
     * @return A list of filtered usage events.
     */
    public static List<UsageEvent> filterEventsByType(List<UsageEvent> usageEvents, List<UsageEvent.UsageEventType> includeList) {
        // Keeps the input order. Null usageEvents gives an empty list. includeList is only read
        // when there is at least one event.
        List<UsageEvent> result = new ArrayList<>();
        if (usageEvents == null) {
            return result;
        }
        for (UsageEvent item : usageEvents) {
            if (includeList.contains(item.getType())) {
                result.add(item);
            }
        }
        return result;
    }

}
