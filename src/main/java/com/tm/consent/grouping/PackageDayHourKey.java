/*
 * Key for grouping by package name and by the day of year and hour of a timestamp. A null package
 * name becomes unknown, so the stored name is never null. Equality and the hash cover the name,
 * the day and the hour. JSON output carries the name as Base64 of its UTF-8 bytes, plus doy and
 * hod fields.
 */
package com.tm.consent.grouping;

import android.util.Base64;

import com.tm.timeutil.DateUtil;
import com.tm.json.JsonBuilder;
import com.tm.monitoring.NetPerformMonitor;

import java.io.UnsupportedEncodingException;

public class PackageDayHourKey implements Key {
    private final String packageName;
    /**
     * Package-private so that DayHourKey can write them directly.
     */
    final int day;
    final int hour;
    private final int hash;

    public PackageDayHourKey(String packageName, long timeStamp) {
        if (packageName == null) {
            packageName = "unknown";
        }
        this.packageName = packageName;
        this.day = DateUtil.dayOfYear(timeStamp);
        this.hour = DateUtil.hourOfDay(timeStamp);

        // All inputs are final, so the hash is computed once and cached.
        this.hash = computeHash();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a DayHourKey never equals a PackageDayHourKey, even though
        // both carry the name unknown.
        if (o == null || getClass() != o.getClass()) return false;

        PackageDayHourKey that = (PackageDayHourKey) o;

        if (day != that.day) return false;
        if (hour != that.hour) return false;
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public void writeJson(JsonBuilder builder) {
        String packageNameBase64 = "";
        try {
            // NO_WRAP keeps the encoded text on a single line. If the encoding were refused, the
            // empty string set above would be written instead.
            packageNameBase64 = Base64.encodeToString(packageName.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ex) {
            NetPerformMonitor.reportError(ex);
        }

        builder.putString("package", packageNameBase64);
        builder.putInt("doy", day);
        builder.putInt("hod", hour);
    }

    private int computeHash() {
        int result = packageName != null ? packageName.hashCode() : 0;
        // Example: with name hash h, day 45 and hour 13, the result is (31*h + 45)*31 + 13; int
        // overflow simply wraps around.
        result = 31 * result + day;
        result = 31 * result + hour;
        return result;
    }
}
