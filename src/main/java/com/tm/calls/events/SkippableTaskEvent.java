/*
 * Adds a skip reason to a task event and writes its code after the base fields. The reason
 * defaults to NONE, and the setter returns this so calls can be chained.
 */
package com.tm.calls.events;

import com.speedtest.sdk.model.TestOutcome.SkipReason;
import com.tm.autotest.AutoTask;
import com.tm.json.JsonBuilder;

public class SkippableTaskEvent extends TaskEvent {
    SkipReason skipReason = SkipReason.NONE;

    public SkippableTaskEvent(AutoTask task) {
        super(task);
    }

    public SkippableTaskEvent setSkipReason(SkipReason skipReason) {
        this.skipReason = skipReason;
        return this;
    }

    @Override
    public void writeJson(JsonBuilder json) {
        super.writeJson(json);

        json.putInt("skipReason", skipReason.getCode());
    }
}
