package com.tm.v.remote

import com.tm.consent.TrafficDatabase
import com.tm.location.SystemInfo

/**
 * Keeps track of the received remote task identifiers and selects the ones due for processing.
 */
internal class RemoteTaskIdManager(private val dataHelper: TrafficDatabase) {

    /**
     * Returns a set of stored task identifies.
     */
    var remoteTaskIds: MutableList<RemoteTaskId> = dataHelper.loadRemoteTaskIds().toMutableList()
        private set

    /**
     * Stores the task identifiers into the a storage defined by dataHelper.
     */
    private fun persist(remoteTasks: List<RemoteTaskId>) {
        // The saved list drops entries not processed within the last 50 days, while the in-memory
        // list keeps them.
        dataHelper.saveRemoteTaskIds(filterByAge(remoteTasks, 50))
    }

    /**
     * Filters task identifiers earlier than received maxAge.
     * @param remoteTasks list of task identifiers
     * @param maxAge maximum days
     * @return filtered task identifiers
     */
    fun filterByAge(remoteTasks: List<RemoteTaskId>, maxAge: Int): List<RemoteTaskId> {
        // one day in milliseconds
        val earliest = SystemInfo.getCurrentTime() - maxAge * 86400000L
        return remoteTasks
            .filter { it.lastTimeProcessed >= earliest }
    }

    /**
     * Returns the identifiers of the received tasks that are due for processing.
     */
    @Synchronized
    fun collectIds(receivedRemoteTasks: List<RemoteTaskId>): List<Long> {
        return receiveTasks(receivedRemoteTasks)
            .map { it.taskId }
    }

    /**
     * Receives a stack of task identifiers based on the task identifiers
     * already received from cloud and stored in the database.
     * @param receivedRemoteTaskIds Task identifiers retrieved from cloud.
     * @return list of task identifiers
     */
    fun receiveTasks(receivedRemoteTaskIds: List<RemoteTaskId>): List<RemoteTaskId> {
        // An empty batch returns nothing and leaves the stored list untouched.
        return if (receivedRemoteTaskIds.isNotEmpty()) {
            // New ids are added first, so a first-seen id with lastTimeProcessed 0 is due at once.
            addNewTasks(receivedRemoteTaskIds)
            val expired = selectExpired(remoteTaskIds, receivedRemoteTaskIds)
            // The selected entries are the same objects held in remoteTaskIds, so this also
            // updates the list before it is saved.
            expired.forEach { it.lastTimeProcessed = SystemInfo.getCurrentTime() }
            if (expired.isNotEmpty()) {
                persist(remoteTaskIds)
            }
            expired
        } else {
            emptyList()
        }
    }

    /**
     * Adds new task identifiers to the list of known task identifiers.
     * @param remoteTasks List of task identifiers.
     */
    private fun addNewTasks(remoteTasks: List<RemoteTaskId>) {
        remoteTasks.forEach {
            when (remoteTaskIds.contains(it)) {
                false -> remoteTaskIds.add(it)
                else -> refreshTask(it)
            }
        }
    }

    private fun refreshTask(remoteTaskId: RemoteTaskId) {
        // Find an old instance of the remoteTaskId in the list
        val old = remoteTaskIds.find { it == remoteTaskId }
        // Is there anything to refresh?
        if (old != null) {
            remoteTaskIds.remove(old)
            // Keeps the old lastTimeProcessed so a re-received id does not become due early, and
            // takes the other fields from the new copy.
            remoteTaskIds.add(remoteTaskId.copy(lastTimeProcessed = old.lastTimeProcessed))
        }

    }

    /**
     * Selects expired task.
     * @param remoteTaskIds Task identifiers retrieved from the database.
     * @param receivedRemoteTaskIds Received tasks identifiers from cloud.
     * @return list of expired tasks.
     */
    private fun selectExpired(
        remoteTaskIds: List<RemoteTaskId>,
        receivedRemoteTaskIds: List<RemoteTaskId>
    ): List<RemoteTaskId> {

        return remoteTaskIds
            .filter {
                // With maxAgeSec 30, an id is due once 30,000 ms have passed since it was last
                // processed, and only if it is in the current batch.
                SystemInfo.getCurrentTime() - it.lastTimeProcessed >= it.maxAgeSec * 1000L &&
                        receivedRemoteTaskIds.contains(it)
            }
    }

    companion object
}
