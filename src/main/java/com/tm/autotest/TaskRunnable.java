package com.tm.autotest;

import android.os.AsyncTask;
import android.os.HandlerThread;

import com.tm.monitoring.NetPerformMonitor;

/**
 * Runs one auto test task on the controller's executor: starts the task routine together with its external
 * timeout monitor, and stops or aborts it on request.
 */
class TaskRunnable implements Runnable {
    private final AutoTaskListener listener;
    private final AutoTask task;
    private final CallLifecycle routine;
    private final HandlerThread handlerThread;
    private TaskTimeoutTask timeoutTask;

    TaskRunnable(AutoTaskListener listener, AutoTask task, CallLifecycle routine) {
        this(listener, task, routine, null);
    }

    TaskRunnable(AutoTaskListener listener, AutoTask task, CallLifecycle routine, HandlerThread handlerThread) {
        this.listener = listener;
        this.task = task;
        this.routine = routine;
        this.handlerThread = handlerThread;
    }

    @Override
    public void run() {
        try {
            timeoutTask = new TaskTimeoutTask(listener, task);
            timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            routine.start();
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Stops the task routine without ending a running test.
     */
    void cancel() {
        cancelTimeout();
        routine.stop();
        quitThread();
    }

    /**
     * Ends the running test of the task routine (the call, the speed test...).
     */
    void abort() {
        cancelTimeout();
        routine.endCall();
        quitThread();
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }

    private void quitThread() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
