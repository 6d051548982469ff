/*
 * Reports the progress of a running auto task from a Handler tick every 100 ms. start records the
 * start time and reports the start. Each tick reports a percentage until the task's exec period
 * has passed, and then the ticks stop and the listener hears that the task finished. stop and
 * endCall only cancel pending ticks and report nothing.
 */
package com.tm.autotest;

import android.os.Handler;
import android.os.Message;

import com.tm.location.SystemInfo;

public class ProgressTimer implements Handler.Callback, CallLifecycle {
    /**
     * These are static, so every instance shares the start and elapsed times, and starting a
     * second timer resets them for the first.
     */
    private static long startTime;
    private static long elapsed;
    /**
     * Handler(Callback) binds to the looper of the thread that builds it, so the timer must be
     * created on a thread that has a looper.
     */
    private final Handler handler = new Handler(this);
    private AutoTask runningTask;
    private AutoTaskListener autoTaskListener;

    ProgressTimer(AutoTaskListener autoTaskListener, AutoTask runningTask) {
        this.runningTask = runningTask;
        this.autoTaskListener = autoTaskListener;
    }

    @Override
    public void start() {
        startTime = SystemInfo.elapsedRealtime();
        elapsed = 0;

        if (autoTaskListener != null) {
            autoTaskListener.onTaskStarted(runningTask);
        }

        handler.sendEmptyMessage(200);
    }

    private void onTick() {
        if (elapsed < runningTask.getExecPeriod()) {
            if (autoTaskListener != null) {
                // This is the percent of the period: 2500 ms elapsed of 10000 gives 25. Because
                // elapsed is updated only after reporting, the first tick reports 0.
                runningTask.stage = (int) (elapsed * 100 / runningTask.getExecPeriod());
                autoTaskListener.onTaskProgress(runningTask);
            }

            elapsed = Math.abs(SystemInfo.elapsedRealtime() - startTime);

            handler.sendEmptyMessageDelayed(200, 100);
        } else {
            handler.removeCallbacksAndMessages(null);

            if (autoTaskListener != null) {
                autoTaskListener.onTaskFinished(runningTask);
            }
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void endCall() {
        stop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 200:
                onTick();
                break;
        }
        return false;
    }
}
