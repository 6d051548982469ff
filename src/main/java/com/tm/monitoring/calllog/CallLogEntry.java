package com.tm.monitoring.calllog;

import com.tm.timeutil.DateUtil;

/**
 * One call of the device's call log; the number is kept only as a hash of its last digits.
 */
public class CallLogEntry {

    private final long timestamp;
    private final int duration;
    private final int type;
    private final String number;
    private long tsCallEnded = -1L;

    public CallLogEntry(long timestamp, int duration, int type, String number) {
        this.timestamp = timestamp;
        this.duration = duration;
        this.type = type;
        this.number = number;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the call duration in seconds
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return the {@link android.provider.CallLog.Calls} type of the call
     */
    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public void setTsCallEnded(long tsCallEnded) {
        this.tsCallEnded = tsCallEnded;
    }

    public void appendTo(StringBuilder sb) {
        sb.append("cl{")
                .append(DateUtil.describeTimestamp(timestamp)).append("|")
                .append(duration).append("|")
                .append(type);
        if (tsCallEnded > 0) {
            sb.append("|").append(DateUtil.describeTimestamp(tsCallEnded));
        }
        sb.append("}");
    }
}
