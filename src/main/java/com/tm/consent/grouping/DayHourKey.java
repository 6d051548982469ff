/*
 * Key on day of year and hour alone; the fixed package name unknown makes equality depend only on
 * those two values.
 */
package com.tm.consent.grouping;

import com.tm.json.JsonBuilder;

public class DayHourKey extends PackageDayHourKey {
    public DayHourKey(long timeStamp) {
        super("unknown", timeStamp);
    }

    @Override
    public void writeJson(JsonBuilder builder) {
        builder.putInt("doy", day);
        builder.putInt("hod", hour);
    }
}
