/*
 * Adds call details to the task event record: the call states and timestamps at start and end, all
 * -1 until set, and the list of call numbers. writeJson adds these next to the base fields and
 * writes each number as an object with a "number" field.
 */
package com.tm.calls.events;

import com.tm.autotest.AutoTask;
import com.tm.json.JsonBuilder;

import java.util.Arrays;

public class CallEvent extends TaskEvent {
    /**
     * The default is one empty number, so an unset list still writes one entry.
     */
    private String[] callNumbers = {""};
    private int callStateStarted = -1;
    private int callStateEnded = -1;
    private long callStartedTs = -1L;
    private long callEndedTs = -1L;

    public CallEvent(AutoTask task) {
        super(task);
    }

    @Override
    public void applyTask(AutoTask task) {
        super.applyTask(task);
    }

    public void setCallNumbers(String[] callNumbers) {
        this.callNumbers = callNumbers;
    }

    public void setCallStateStarted(int callStateStarted) {
        this.callStateStarted = callStateStarted;
    }

    public void setCallStateEnded(int callStateEnded) {
        this.callStateEnded = callStateEnded;
    }

    public void setCallStartedTs(long callStartedTs) {
        this.callStartedTs = callStartedTs;
    }

    public void setCallEndedTs(long callEndedTs) {
        this.callEndedTs = callEndedTs;
    }

    @Override
    public void writeJson(JsonBuilder json) {
        super.writeJson(json);

        JsonBuilder callJson = new JsonBuilder();

        callJson.putInt("css", callStateStarted)
                .putInt("cse", callStateEnded)
                .putEncodedLong("cstartTs", callStartedTs)
                .putEncodedLong("cendTs", callEndedTs);

        callJson.putMapped("numbers", Arrays.asList(callNumbers), (String num) -> new JsonBuilder().putString("number", num));

        // putAll merges the call fields into the caller's object rather than nesting them under a
        // key.
        json.putAll(callJson);
    }
}
