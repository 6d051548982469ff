package com.tm.consent;

/**
 * TaskQueue.flush calls canExecute on the calling thread. It then calls execute and finish, in
 * that order, on the executor thread. Exceptions from any of the three are reported, not rethrown.
 */
public interface PendingTask {
    /**
     * Execute the task on a separate thread.
     * @param dbAccess Access to the monitoring database.
     * @throws Exception If there was a problem executing the task.
     */
    void execute(TrafficDatabase dbAccess) throws Exception;

    /**
     * @return True if the task is ready for execution.
     * @throws Exception If there was a problem checking if it can execute.
     */
    boolean canExecute() throws Exception;

    /**
     * Called once the task has been executed.
     * @throws Exception If there was a problem during post processing.
     */
    void finish() throws Exception;
}
