/*
 * Callbacks a task runner uses to report start, abort, finish and progress of an AutoTask.
 */
package com.tm.autotest;

public interface AutoTaskListener {
    enum TaskEventType {
        TASK_STARTED, TASK_ABORTED, TASK_FINISHED, TASK_PROGRESS;
    }

    void onTaskStarted(AutoTask autoTask);

    void onTaskAborted(AutoTask autoTask);

    void onTaskFinished(AutoTask autoTask);

    void onTaskProgress(AutoTask autoTask);
}
