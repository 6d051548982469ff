package com.tm.consent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.tm.concurrent.TaskExecutor;
import com.tm.monitoring.NetPerformMonitor;

/**
 * Tasks are added to the queue, then {@link #flush()} executes all the tasks that are ready.
 */
public class TaskQueue {

    /**
     * The semaphore is static, so at most one flush runs across all TaskQueue instances. Only
     * FlushRunnable.run releases it.
     */
    static final Semaphore runningGate = new Semaphore(1);
    /**
     * Shared by all instances. The first call gives 2 minutes and every later call gives 15
     * minutes.
     */
    private static Long intervalMillis = null;

    private final TrafficDatabase dataHelper;
    /**
     * A plain list with no locking. The executor thread only ever sees the separate ready list.
     */
    private List<PendingTask> tasks = new ArrayList<>();

    public TaskQueue(TrafficDatabase helper) {
        dataHelper = helper;
    }

    public static long nextInterval() {
        if (intervalMillis == null) { // first time
            intervalMillis = 2 * 60L * 1000L;
        } else {                      // later times
            intervalMillis = 15 * 60L * 1000L;
        }
        return intervalMillis;
    }

    /**
     * Add a task to the queue.
     * @param task The task to add to the queue.
     * @return True if the task was added successfully.
     */
    public boolean addTask(PendingTask task) {
        if (task != null) {
            return tasks.add(task);
        }
        return false;
    }

    /**
     * Flush everything in the queue and execute all ready tasks.
     *
     * @return True if the ready tasks were handed over for execution.
     */
    public boolean flush() {
        // While an earlier flush is still running, every queued task, ready or not, is dropped and
        // false is returned.
        if (runningGate.tryAcquire()) {
            // We are good to go - flush the queue
            List<PendingTask> readyToExecute = collectReady();
            // Tasks that are not ready stay queued for the next flush.
            tasks.removeAll(readyToExecute);
            // The permit passes to the runnable, which releases it when done.
            TaskExecutor.getInstance().execute(new FlushRunnable(readyToExecute));
            // Returns true even when no task was ready. The runnable then only releases the gate.
            return true;
        }
        // We could not get access to the gate - let go
        tasks.clear();
        return false;
    }

    private List<PendingTask> collectReady() {
        List<PendingTask> readyToExecute = new ArrayList<>();
        for (PendingTask nextTask : tasks) {
            if (isTaskReady(nextTask)) {
                readyToExecute.add(nextTask);
            }
        }
        return readyToExecute;
    }

    private boolean isTaskReady(PendingTask task) {
        boolean canExecute = false;
        try {
            // A canExecute that throws counts as not ready, and the task stays queued.
            canExecute = task.canExecute();
        } catch (Exception e) {
            logError(e);
        }
        return canExecute;
    }

    private void logError(Exception e) {
        NetPerformMonitor.reportError(e);
    }

    private class FlushRunnable implements Runnable {

        private List<PendingTask> tasks;

        FlushRunnable(List<PendingTask> serializables) {
            tasks = serializables;
        }

        @Override
        public void run() {
            try {
                // If the database is null or not writable, the ready tasks, already removed from
                // the queue, get neither execute nor finish.
                if ((dataHelper != null) && dataHelper.isWritable()) {
                    for (PendingTask next : tasks) {
                        executeTask(next);
                        // finish runs even when execute threw, because each call catches its own
                        // exceptions.
                        finishTask(next);
                    }
                }
            } finally {
                // Open the gate for the next flush
                runningGate.release();
            }
        }

        private void finishTask(PendingTask toExecute) {
            try {
                toExecute.finish();
            } catch (Exception e) {
                logError(e);
            }
        }

        private void executeTask(PendingTask toExecute) {
            try {
                toExecute.execute(dataHelper);
            } catch (Exception e) {
                logError(e);
            }
        }
    }

}
