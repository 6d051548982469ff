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
        TaskExecutor.getInstance().execute {
            NetPerformMonitor.getInstance().dataRecorder.flush()
        }
    }

    fun loadTask(id:Long){
        TaskExecutor.getInstance().execute {
            loadRemoteTask(id)
        }
    }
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

    private fun dispatchTasks(tasks: List<TaskConfig>) {
        for (task in filterDisabled(tasks)) {
            executeTask(task)
        }
        val enabledTasks = filterEnabled(tasks)
        if (enabledTasks.isNotEmpty()) {
            scheduleTasks(enabledTasks)
        }
    }

    private fun filterEnabled(tasks: List<TaskConfig>) = tasks.filter { it.isAutoTestEnabled }

    private fun filterDisabled(tasks: List<TaskConfig>) = tasks.filter { !it.isAutoTestEnabled }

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
            TaskScheduler.saveTasks(tasks)
            NetPerformMonitor.getInstance().dataRecorder.flush()
        }
    }

    private fun handleDeleteTask(task: DeleteTaskConfig?) {
        task?.let { deleteTask ->
            NetPerformMonitor.getStateStore().deleteTask(deleteTask.type, deleteTask.name, deleteTask.id, deleteTask.startTs, deleteTask.endTs, deleteTask.states)
        }
    }

    fun handleEventTask(task: TaskConfig) {
        val rule = task.getSchedule()
        if (rule?.type == TmEvent.EventType.TIME_EVENT.key.toString()) {
            val event = TmEvent(TmEvent.EventType.TIME_EVENT)
            NetPerformMonitor.getInstance().onEvent(event)
        }
    }

    fun handleAutoTestTask(taskConfig: AutoTestTaskConfig) {
        val autoTestConfig = taskConfig.autoTestConfig
        if (autoTestConfig != null && NetPerformMonitor.getNetworkInfo().storeServiceUrl && AutoTestPrefs.hasAutoTestOptIn2()) {
            val session = NetPerformMonitor.getSession()
            session?.stateMachine?.restartIfBetter(autoTestConfig)
        }
    }
}
