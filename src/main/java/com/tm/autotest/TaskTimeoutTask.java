/*
 * Acts as a background watchdog. It waits timeoutSeconds on the elapsed-realtime clock, polling
 * every 500 ms. Unless cancelled by then, it aborts the task's timer, marks the task
 * EXTERNAL_TIMEOUT and notifies the listener.
 */
package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

/**
 * External timeout monitor
 * Timeout task is started and if exceeded and the test was NOT ended properly will abort the test
 */
class TaskTimeoutTask extends AsyncTask {
    private AutoTaskListener listener;
    private AutoTask task;

    TaskTimeoutTask(AutoTaskListener _listener, AutoTask autoTask) {
        this.listener = _listener;
        this.task = autoTask;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // -1 means the task has no time limit, so the watchdog ends at once.
            if (task.timeoutSeconds == -1) {
                return null; //infinity
            }
            // Example: timeoutSeconds 30 at elapsed time 1000000 gives endTime 1030000.
            long endTime = SystemInfo.elapsedRealtime() + task.timeoutSeconds * 1000;

            if (endTime > 0) {
                while (SystemInfo.elapsedRealtime() < endTime) {
                    if (isCancelled()) {
                        return null;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                }
                // Checked again after the loop because a cancel can arrive during the last sleep.
                if (isCancelled()) {
                    return null;
                }
                // Only a task with a timer is aborted and reported; with a null timer the timeout
                // passes silently.
                if (task.timer != null) {
                    task.timer.abort();
                    task.status = TaskEnums.TaskState.EXTERNAL_TIMEOUT;
                    if(listener !=null)
                        listener.onTaskAborted(task);
                }
            }
        } catch (Exception ignore) {
            NetPerformMonitor.reportError(ignore);
        }
        return null;
    }
}
