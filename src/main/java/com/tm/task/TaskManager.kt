/*
 * Loads remote task files, decodes and parses them into task configs, and then acts on each one. A
 * load starts on the shared TaskExecutor and goes from the repository bytes through PayloadDecoder
 * and TaskParser to dispatchTasks. Tasks without a time window run at once through executeTask,
 * and the rest are saved to TaskScheduler and the scheduler is refreshed. Load, decode and parse
 * failures are reported to NetPerformMonitor instead of being thrown to the caller.
 */
package com.tm.task

import com.tm.concurrent.TaskExecutor
import com.tm.config.PayloadDecoder
import com.tm.jobs.TaskScheduler
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.TmEvent
import com.tm.prefs.AutoTestPrefs
import com.tm.task.config.AutoTestTaskConfig
import com.tm.task.config.DeleteTaskConfig
import com.tm.task.config.TaskConfig
import com.tm.task.config.TaskConfig.TaskType

class TaskManager(private val repository: TaskRepository){
    fun refreshTasks() {
        // The refresh runs as an executor job, so the caller returns without waiting for it.
        TaskExecutor.getInstance().execute {
            NetPerformMonitor.getInstance().taskScheduler.refreshTasks()
        }
    }

    fun loadTask(id:Long){
        TaskExecutor.getInstance().execute {
            loadRemoteTask(id)
        }
    }
    /**
     * Empty data is reported as an error that names the task id. Any exception from decoding,
     * parsing or dispatching is caught and reported, so one bad file ends only this load and
     * nothing reaches the executor.
     */
    private fun loadRemoteTask(taskId:Long){
        val data = repository.loadTaskFile(taskId)
        if(data != null && data.isNotEmpty()){
            try {
                val dataJsonObj = PayloadDecoder.decodeAll(data)
                val parser = TaskParser()
                val tasks = parser.parseTasks(dataJsonObj)
                dispatchTasks(tasks)
            } catch (e: Exception) {
                NetPerformMonitor.reportError(e)
            }
        } else {
            NetPerformMonitor.reportError(Exception("Could not load task from remote server. [id=$taskId]"))
        }
    }

    /**
     * Immediate tasks run first, one after another on the current executor thread. Scheduled tasks
     * are then handed to a separate executor job, and only if at least one exists.
     */
    private fun dispatchTasks(tasks: List<TaskConfig>) {
        for (task in filterImmediate(tasks)) {
            executeTask(task)
        }
        val scheduledTasks = filterScheduled(tasks)
        if (scheduledTasks.isNotEmpty()) {
            scheduleTasks(scheduledTasks)
        }
    }

    /**
     * This filter and filterImmediate split the list on hasTimeWindow, so each task is either
     * executed or scheduled, never both.
     */
    private fun filterScheduled(tasks: List<TaskConfig>) = tasks.filter { it.hasTimeWindow }

    private fun filterImmediate(tasks: List<TaskConfig>) = tasks.filter { !it.hasTimeWindow }

    /**
     * The casts expect TaskParser to build a DeleteTaskConfig for DeleteTask and an
     * AutoTestTaskConfig for AutoTestTask, and any other class would throw ClassCastException.
     * Other types, such as ConnectionTestTask, do nothing here.
     */
    private fun executeTask(task: TaskConfig) {
        when (task.taskType) {
            TaskType.DeleteTask -> handleDeleteTask(task as DeleteTaskConfig)
            TaskType.EventTask -> handleEventTask(task)
            TaskType.AutoTestTask -> handleAutoTestTask(task as AutoTestTaskConfig)
            else -> {
            }
        }
    }

    private fun scheduleTasks(tasks: List<TaskConfig>) {
        TaskExecutor.getInstance().execute {
            // The tasks are saved before the refresh so that the scheduler reads the new entries.
            TaskScheduler.saveTasks(tasks)
            NetPerformMonitor.getInstance().taskScheduler.refreshTasks()
        }
    }

    private fun handleDeleteTask(task: DeleteTaskConfig?) {
        // All six delete criteria from the task go to the traffic database in one call.
        task?.let { deleteTask ->
            NetPerformMonitor.getTrafficDatabase().deleteSchedTasks(deleteTask.getTypeToDelete(), deleteTask.getNameToDelete(), deleteTask.getIdToDelete(), deleteTask.getStartTsToDelete(), deleteTask.getEndTsToDelete(), deleteTask.getStatesToDelete())
        }
    }

    fun handleEventTask(task: TaskConfig) {
        val rule = task.getSchedule()
        // The rule type string is compared with the string form of the TIME_EVENT key. A missing
        // rule or any other type does nothing.
        if (rule?.type == TmEvent.EventType.TIME_EVENT.key.toString()) {
            val event = TmEvent(TmEvent.EventType.TIME_EVENT)
            NetPerformMonitor.getInstance().onTimedEvent(event)
        }
    }

    fun handleAutoTestTask(taskConfig: AutoTestTaskConfig) {
        val autoTestConfig = taskConfig.getAutoTestConfig()
        // A restart needs a parsed config, the automatic speed test flag and the user's opt-in. If
        // there is no session, nothing happens.
        if (autoTestConfig != null && NetPerformMonitor.getFlagConfig().isSpeedtestAuto() && AutoTestPrefs.autoTestOptIn) {
            val session = NetPerformMonitor.getSession()
            session?.autoTestManager?.restartIfBetter(autoTestConfig)
        }
    }
}
