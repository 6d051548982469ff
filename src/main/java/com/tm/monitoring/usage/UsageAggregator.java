/*
 * Builds per-day call usage totals for a period from the CdrData held by NetPerformMonitor.
 * aggregate first lays down one DailyEntry per day, then routes each in-period record through the
 * billing rounding and into the entry for its day start, split into the MT (direction 1) and MO
 * (direction 0) counters. Callers then pick a direction with directionCounter and combine days
 * with sumRange.
 */
package com.tm.monitoring.usage;

import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;
import com.tm.limit.VoiceLimit;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.NetPerformMonitor;

import java.util.ArrayList;
import java.util.List;

public class UsageAggregator {

    public List<DailyEntry> aggregate(TimeSpan period, BillingIncrement billingIncrement) {
        List<DailyEntry> dailyEntries = new ArrayList<>();
        long startTs = DateUtil.startOfDay(period.getStart());
        // Steps a fixed 86,400,000 ms from the first day start while before the period end;
        // startOfDay re-normalises each step.
        while (startTs < period.getEnd()) {
            DailyEntry daily = new DailyEntry();
            daily.firstTs = DateUtil.startOfDay(startTs);
            dailyEntries.add(daily);
            startTs += 24 * 60 * 60 * 1000;
        }
        NetPerformMonitor monitor = NetPerformMonitor.getInstance();
        if (monitor != null) {
            CdrData[] cdrRecords = monitor.getCdrData();
            if (cdrRecords != null && cdrRecords.length > 0) {
                for (CdrData cdr : cdrRecords) {
                    // Both period bounds are inclusive here.
                    if (cdr.timestamp >= period.getStart() && cdr.timestamp <= period.getEnd()) {
                        addToDay(dailyEntries, applyBillingIncrement(cdr, billingIncrement));
                    }
                }
            }
        }
        return dailyEntries;
    }

    /**
     * Mutates the record in place; with blocks 60/60 a direction-0 seconds value of 75 becomes 120
     * and is narrowed back to int.
     */
    private CdrData applyBillingIncrement(CdrData data, BillingIncrement billingIncrement) {
        // direction 0 with type 1: call seconds are rounded to the billing blocks
        if (data.getDir() == 0 && billingIncrement != null && data.getType() == 1) {
            data.setValue((int) billingIncrement.roundToBlock(data.getValue()));
            return data;
        }
        return data;
    }

    /**
     * A record whose day start matches no entry gets a new entry appended, so the list is not
     * guaranteed to stay in date order.
     */
    private void addToDay(List<DailyEntry> dailyEntries, CdrData cdrData) {
        if (!dailyEntries.isEmpty()) {
            DailyEntry entry = findDay(dailyEntries, cdrData.timestamp);
            if (entry != null) {
                accumulate(cdrData, entry);
                return;
            }
        }
        createDay(dailyEntries, cdrData);
    }

    private DailyEntry findDay(List<DailyEntry> dailyEntries, long cdrTimestamp) {
        // find day in existing
        long targetFirstTs = DateUtil.startOfDay(cdrTimestamp);
        for (DailyEntry dailyEntry : dailyEntries) {
            if (dailyEntry.firstTs == targetFirstTs) {
                return dailyEntry;
            }
        }
        return null;
    }

    private void createDay(List<DailyEntry> dailyEntries, CdrData cdrData) {
        DailyEntry day = new DailyEntry();
        day.firstTs = DateUtil.startOfDay(cdrData.timestamp);
        accumulate(cdrData, day);
        dailyEntries.add(day);
    }

    private void accumulate(CdrData cdrData, DailyEntry entry) {
        // Type 2 and any other type fall through the switch and add nothing.
        TrafficCounter counter = cdrData.dir == 1 ? entry.mtCounter : entry.moCounter;
        // type 0 counts units, type 1 counts seconds
        switch (cdrData.type) {
            case 0:
                counter.unitSum += cdrData.getValue();
                break;
            case 1:
                counter.durationSum += cdrData.getValue();
                break;
        }
    }

    /**
     * MT and MO return the entry's own counters, so changing them alters the entry; any other
     * direction, including null, gets a new summed counter.
     */
    public TrafficCounter directionCounter(DailyEntry entry, VoiceLimit.CallDirection directionType) {
        TrafficCounter mo = entry.moCounter;
        TrafficCounter mt = entry.mtCounter;
        if (directionType == VoiceLimit.CallDirection.MT) {
            return mt;
        }
        if (directionType == VoiceLimit.CallDirection.MO) {
            return mo;
        }
        TrafficCounter total = new TrafficCounter();
        total.add(mt);
        total.add(mo);
        return total;
    }

    /**
     * Entries are selected by firstTs within inclusive bounds and merged in list order; a null
     * list gives an empty entry.
     */
    public DailyEntry sumRange(List<DailyEntry> trafficDailyEntryList, long rangeStart, long rangeEnd) {
        DailyEntry rangeEntry = new DailyEntry();
        if (trafficDailyEntryList != null) {
            for (DailyEntry dailyEntry : trafficDailyEntryList) {
                if (dailyEntry.firstTs >= rangeStart && dailyEntry.firstTs <= rangeEnd) {
                    rangeEntry.merge(dailyEntry);
                }
            }
        }
        return rangeEntry;
    }

    public static class DailyEntry {
        long firstTs = 0;
        long lastTs = 0;
        /**
         * Starts at 1 and each merge adds 1, so a fresh entry with three days merged into it
         * reports 4.
         */
        long dayCount = 1;

        TrafficCounter mtCounter = new TrafficCounter();
        TrafficCounter moCounter = new TrafficCounter();

        /**
         * firstTs is taken from the first merged entry, lastTs from the most recent one.
         */
        public void merge(DailyEntry entry) {
            if (firstTs == 0) {
                firstTs = entry.firstTs;
            }
            mtCounter.add(entry.mtCounter);
            moCounter.add(entry.moCounter);
            lastTs = entry.firstTs;
            dayCount++;
        }
    }
}
