package com.tm.monitoring.call.diag;

import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The radio log times of one call: alerting and connect times, disconnect and fail causes.
 */
public class TimeStampLog {

    private final List<Long> alertingTimes;
    private final List<Long> connectTimes;
    private final HashMap<Long, String> disconnectCauses;
    private final HashMap<Long, String> failCauses;

    public TimeStampLog(List<Long> alertingTimes, List<Long> connectTimes,
                        HashMap<Long, String> disconnectCauses, HashMap<Long, String> failCauses) {
        this.alertingTimes = alertingTimes;
        this.connectTimes = connectTimes;
        this.disconnectCauses = disconnectCauses;
        this.failCauses = failCauses;
    }

    private static Long min(List<Long> times) {
        long result = -1L;
        for (Long ts : times) {
            if (ts != null && (result == -1L || ts < result)) {
                result = ts;
            }
        }
        return result;
    }

    /**
     * @return the first alerting time, or -1 if there is none
     */
    public Long getMinPrimary() {
        return min(alertingTimes);
    }

    /**
     * @return the first connect time, or -1 if there is none
     */
    public Long getMinSecondary() {
        return min(connectTimes);
    }

    public void appendTo(StringBuilder sb) {
        sb.append("ril{");
        appendTimes(sb, "a", alertingTimes);
        appendTimes(sb, "c", connectTimes);
        appendCauses(sb, "d", disconnectCauses);
        appendCauses(sb, "f", failCauses);
        sb.append("}");
    }

    private static void appendTimes(StringBuilder sb, String tag, List<Long> times) {
        if (times.isEmpty()) {
            return;
        }
        sb.append(tag).append("{");
        List<Long> sorted = new ArrayList<>(times);
        Collections.sort(sorted);
        for (Long ts : sorted) {
            sb.append(DateUtil.describeTimestamp(ts)).append("|");
        }
        sb.append("}");
    }

    private static void appendCauses(StringBuilder sb, String tag, HashMap<Long, String> causes) {
        if (causes.isEmpty()) {
            return;
        }
        sb.append(tag).append("{");
        for (Map.Entry<Long, String> entry : new TreeMap<>(causes).entrySet()) {
            sb.append(DateUtil.describeTimestamp(entry.getKey())).append(",")
                    .append(entry.getValue().replace("{", "").replace("}", "").replace("|", ""))
                    .append("|");
        }
        sb.append("}");
    }
}
