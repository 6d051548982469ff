package com.tm.video;

import com.sdk.api.task.TaskResult.FailureReason;

public interface ReasonListener {
    void onReason(FailureReason reason);
}
