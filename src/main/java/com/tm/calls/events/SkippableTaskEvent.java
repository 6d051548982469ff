package com.tm.calls.events;

import com.external.core.tasks.TaskPrecondition.FailureReason;
import com.tm.autotest.AutoTask;
import com.tm.json.JsonBuilder;

public class SkippableTaskEvent extends TaskEvent {
    FailureReason skipReason = FailureReason.NONE;

    public SkippableTaskEvent(AutoTask task) {
        super(task);
    }

    public SkippableTaskEvent setSkipReason(FailureReason skipReason) {
        this.skipReason = skipReason;
        return this;
    }

    @Override
    public void writeJson(JsonBuilder json) {
        super.writeJson(json);

        json.putInt("skipReason", skipReason.getCode());
    }
}
