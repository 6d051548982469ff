package com.tm.autotest;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;

/**
 * Call or RIL event seen while an auto test call runs, tied to the call ticket of the task that placed the call.
 */
public class TestEvent implements JsonWritable {

    public enum Type {
        CALL_STATE_CHANGED, CALL_RIL_CONNECT, CALL_RIL_ALERT, APC_INVOKE_CALL_START, APC_INVOKE_CALL_END
    }

    private final Type type;
    private final long timestamp;
    private final String value;
    private final CallTicket ticket;

    public TestEvent(Type type, long timestamp, CallTicket ticket) {
        this(type, timestamp, "", ticket);
    }

    public TestEvent(Type type, long timestamp, String value, CallTicket ticket) {
        this.type = type;
        this.timestamp = timestamp;
        this.value = value;
        this.ticket = ticket;
    }

    @Override
    public void writeJson(JsonBuilder json) {
        json.putInt("evt", type.ordinal())
                .putEncodedLong("ts", timestamp);
        if (value != null && !value.isEmpty()) {
            json.putString("val", value);
        }
        if (ticket != null) {
            json.putInt("trigger", ticket.triggerMode.ordinal())
                    .putLong("taskId", ticket.taskId)
                    .putEncodedLong("taskInitTs", ticket.taskInitTs);
        }
    }

    @Override
    public String toString() {
        return "TestEvent{" +
                "type=" + type +
                ", timestamp=" + timestamp +
                ", value='" + value + '\'' +
                ", taskId=" + (ticket != null ? ticket.taskId : -1) +
                '}';
    }
}
