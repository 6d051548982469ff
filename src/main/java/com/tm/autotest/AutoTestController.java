/*
 * Runs an AutoTestConfig's tasks on alarms and receives the alarm broadcasts itself. tryStart
 * checks eligibility, registers this receiver for each task's action key and schedules alarms
 * whose PendingIntents carry the task id. onReceive looks up the task, checks eligibility again
 * and builds a runnable per task type for the thread pool. Tasks report back through the
 * AutoTaskListener callbacks, which record timestamps, counters and log entries, hold or release
 * wakelocks and, in queued mode, schedule the next task. stopSequence undoes the start: it cancels
 * alarms, unregisters the receiver and restarts the executor.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.HandlerThread;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.tm.calls.events.CallEvent;
import com.tm.calls.events.EventLogger;
import com.tm.calls.events.SkippableTaskEvent;
import com.tm.calls.events.TaskEvent;
import com.tm.location.SystemInfo;
import com.tm.location2.BoundingArea;
import com.tm.location2.GeoMath;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.AlarmScheduler;
import com.lanberio.runtime.provider.PowerStateProvider;
import com.tm.prefs.AutoTestPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.consent.Logger;
import com.tm.timeutil.DateUtil;

public class AutoTestController extends BroadcastReceiver implements AutoTaskListener {
    /**
     * Shared by all instances; serializes listener dispatch in notifyListeners.
     */
    private static final Object LOCK = new Object();
    private ExecutorService executor;
    private TaskCounters taskCounter;
    private PowerManager.WakeLock wakeLock = null;
    AutoTestConfig autoTestConfig;
    /**
     * Elapsed-realtime of the last task start or stop; 0 means no event yet, which
     * getSequenceState reports as NOT_INITIATED.
     */
    private long lastEventTs = 0;
    /**
     * Suffix of the preference key; the full key is the task type name followed by this, e.g.
     * AUTOSPEEDTEST_start_ts.
     */
    private String startTsKey = "_start_ts";
    private String stopTsKey = "_stop_ts";

    private final Context context = NetPerformMonitor.getContext();
    private final EventLogger testLog = new EventLogger();
    private final List<AutoTaskListener> listeners = new ArrayList<>();
    private final AutoTestPrefs storage = AutoTestPrefs.INSTANCE;

    AutoTestController() {
        super();

        initExecutor();
    }

    //    region Executor service handling
    private void initExecutor() {
        // One thread per available processor. Restarted by restartExecutor, so a reference kept
        // elsewhere may point to a shut-down pool.
        executor = Executors.newFixedThreadPool(getCpuCount());
    }

    private static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
    //    endregion

    void updateConfig(final AutoTestConfig config) {
        if (config == null) {
            return;
        }

        // Stops the running sequence without clearing the stored config, so alarms and the
        // receiver of the old tasks are gone before the new config takes over.
        stopSequence(false);

        // An active sequence forces autoStart on. Otherwise the new config inherits autoStart from
        // an old config that had tasks, and keeps its own value only when there was no such
        // config.
        if (storage.isAutoTestSequenceActive()) {
            config.setAutoStart(true);
        }

        else if (autoTestConfig != null && !autoTestConfig.getTasks().isEmpty()) {
            config.setAutoStart(autoTestConfig.isAutoStart());
        }

        autoTestConfig = config;

        autoTestConfig.save();
        testLog.setLogcatEnabled(autoTestConfig.isLoggingEnabled());
    }

    //    region System actions
    boolean tryStart() {
        if (autoTestConfig == null) {
            return false;
        }

        final long now = SystemInfo.getCurrentTime();

        if (!isEligibleAt(now)) {
            return false;
        }

        final List<AutoTask> tasks = autoTestConfig.getTasks();

        if (tasks.isEmpty()) {
            return false;
        }

        // The receiver is registered before any alarm is scheduled, so an alarm that fires
        // immediately still finds a receiver.
        this.registerReceiver(tasks);

        acquireIfConfigured(autoTestConfig);

        // Queued mode schedules only the first task; advanceSequence schedules each later one when
        // its predecessor ends.
        if (autoTestConfig.isQueuedExecution()) {
            scheduleAlarm(tasks.get(0));
        }
        else {
            for (final AutoTask task : tasks) {
                scheduleAlarm(task);
            }
        }

        // Both start and stop timestamps are set to now for every task, which also makes
        // lastEventTs non-zero.
        for (final AutoTask task : tasks) {
            saveStartTs(task);
            saveStopTs(task);
        }

        return true;
    }

    private boolean isEligibleAt(final long now) {
        // -1 stands for an unknown location and makes checkEligibility skip the bounding-area
        // test.
        double lat = -1;
        double lon = -1;

        if (NetPerformMonitor.getInstance() != null && NetPerformMonitor.getLastLocation() != null) {
            final Location loc = NetPerformMonitor.getLastLocation();
            lat = loc.getLatitude();
            lon = loc.getLongitude();
        }

        return checkEligibility(now, lat, lon);
    }

    /**
     * Checks run in order: config present, autoStart on, inside the bounding area (when location
     * and area are known), inside the period. Only the first failure is logged.
     */
    boolean checkEligibility(final long now, final double lat, final double lon) {
        if (autoTestConfig == null) {
            testLog.logEntry(new TaskEvent("sar", "empty config"));
            return false;
        }

        final long endTs = autoTestConfig.getEndTimestamp();
        // -1 marks an unknown location, in which case the bounding area is not checked
        final BoundingArea boundingArea = autoTestConfig.hasBoundingArea() && lat != -1
                        && lon != -1 ? autoTestConfig.getBoundingArea() : null;

        if (!autoTestConfig.isAutoStart()) {
            testLog.logEntry(new TaskEvent("sar", "no autostart"));
            return false;
        }

        if (boundingArea != null && !GeoMath.isInside(lat, lon, boundingArea)) {
            testLog.logEntry(new TaskEvent("sar", "location fail lat: " + lat + " lon: " + lon));
            return false;
        }

        // A period applies only when both the start and the computed end are positive; without one
        // the time check always passes.
        boolean isSetPeriod = (autoTestConfig.getStartTimestamp() > 0 && endTs > 0);
        boolean timeblockCheck = isSetPeriod;

        if (isSetPeriod) {
            // The end is exclusive. Example: start 1,000 and duration 1 minute give end 61,000, so
            // now = 61,000 fails and now = 60,999 passes.
            timeblockCheck = autoTestConfig.getStartTimestamp() <= now && now < endTs;

            if (!timeblockCheck) {
                testLog.logEntry(new TaskEvent("sar", "out of execution period: " + DateUtil.formatTimestamp(new Date(
                                now))));
            }
        }

        return (!isSetPeriod || timeblockCheck);
    }

    /**
     * Does nothing when there is no config or it has no tasks. When reset is true the config's
     * tasks are cleared and the stored string is emptied, so nothing is reloaded later.
     */
    void stopSequence(final boolean reset) {
        if (autoTestConfig == null) {
            return;
        }

        final List<AutoTask> tasks = autoTestConfig.getTasks();

        if (tasks.isEmpty()) {
            return;
        }

        for (final AutoTask task : tasks) {
            cancelAlarm(task);
        }

        unregisterReceiver();

        if (reset) {
            reset();
        }

        resetTimestamps();

        releaseIfConfigured(autoTestConfig);
        // shutdownNow interrupts running task runnables; a fresh pool is created so a later start
        // can execute again.
        restartExecutor();
    }

//    endregion

//    region Internal methods
    private void scheduleAlarm(final AutoTask task) {
        // The task's execPeriod is passed to SystemInfo.scheduleAlarm as the schedule time.
        final long schedTime = task.getExecPeriod();
        SystemInfo.scheduleAlarm(createIntent(task), schedTime);
        Logger.log("RO.AutoTestController", "alarm  for delayed event set");
    }

    private void cancelAlarm(final AutoTask task) {
        // A new PendingIntent with the same action and request code matches the scheduled one,
        // because Intent extras are not part of the match, so the cancel hits the original alarm.
        final PendingIntent pintent = createIntent(task);
        final AlarmScheduler alarm = RuntimeHub.getAlarmScheduler();

        if (pintent != null) {
            alarm.cancelAlarm(pintent);
        }

        Logger.log("RO.AutoTestController", "canceled alarm for task: " + task.type.toString());
    }

    private PendingIntent createIntent(final AutoTask task) {
        // The action is the task's key, so the IntentFilter built in registerReceiver routes it
        // here; the extra carries the taskId used by findTask.
        final Intent intent = new Intent(task.getKey());
        intent.putExtra("TASK_EXTRA", task.taskId);
        return PendingIntent
                        .getBroadcast(NetPerformMonitor.getContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void registerReceiver(final List<AutoTask> tasks) {
        final IntentFilter filter = new IntentFilter();

        for (final AutoTask t : tasks) {
            filter.addAction(t.getKey());
        }

        //noinspection ConstantConditions
        if (context != null) {
            // From API 33 a dynamically registered receiver takes an export flag; NOT_EXPORTED
            // keeps other apps' broadcasts from reaching it.
            if (RuntimeHub.getSdkVersion() >= 33) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }
    }

    private void unregisterReceiver() {
        try {
            //noinspection ConstantConditions
            if (context != null) {
                // unregisterReceiver throws when this receiver is not registered, e.g. on a second
                // stop; the catch reports that instead of propagating it.
                context.unregisterReceiver(this);
            }
        }
        catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    private void restartExecutor() {
        executor.shutdownNow();
        initExecutor();
    }

//    endregion

//    region AutoTestServiceIntent handling
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Actions without a matching task key are ignored, as are intents lacking TASK_EXTRA
            // or carrying an unknown id.
            if (hasTaskForAction(action)) {
                Logger.log("RO.AutoTestController", "received intent: " + action);

                if (!intent.hasExtra("TASK_EXTRA")) {
                    return;
                }

                final long timestamp = intent.getLongExtra("TASK_EXTRA", 0);
                final AutoTask task = findTask(timestamp);

                if (task == null) {
                    return;
                }

                // Losing eligibility mid-sequence aborts this task and then stops the sequence
                // with reset, clearing the config and its stored copy.
                if (!isEligibleAt(SystemInfo.getCurrentTime())) {
                    onTaskAborted(task);
                    stopSequence(true);
                    return;
                }

                TaskRunnable runnable = null;

                // Acquired before the switch; the branches that create no runnable release it
                // again through releaseForTask, and canRun refusals release it through
                // onTaskAborted → finishTask.
                acquireForTask(task, autoTestConfig);

                switch (task.type) {
                    case UNDEFINED:
                        releaseForTask(task, autoTestConfig);
                        break;
                    case AUTOSPEEDTEST:
                        // The logger is set before the runnable is created because canRun writes
                        // block details into task.logger.
                        task.logger = new SkippableTaskEvent(task);
                        runnable = createSpeedTestRunnable(task);
                        break;
                    case CALLEVENT:
                        task.logger = new CallEvent(task);
                        final CallGenerator callRoutine = new CallGenerator(this, task, testLog,
                                        NetPerformMonitor.getSession().getServiceStateStore());
                        runnable = createRunnable(task, callRoutine);
                        break;
                    case DATA_TRANSMISSION_TASK:
                        task.logger = new TaskEvent(task);
                        runnable = createRunnable(task, new ConditionalTestTask(this, task));
                        break;
                    case EXTERNAL_ACTION_TASK:
                        task.logger = new TaskEvent(task);
                        runnable = createRunnable(task, new ProgressTimer(this, task));
                        break;
                    default:
                        task.logger = new TaskEvent(task);
                        releaseForTask(task, autoTestConfig);
                        break;
                }

                // Set even when null, so a refused or undefined task drops any previous runnable
                // reference.
                task.timer = runnable;

                if (runnable != null) {
                    executor.execute(runnable);
                }

                // In parallel mode each task reschedules its own alarm on every trigger, so it
                // repeats until stopSequence cancels it; in queued mode the next alarm comes from
                // advanceSequence.
                if (!autoTestConfig.isQueuedExecution()) {
                    scheduleAlarm(task);
                }
            }
        }
        catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    private TaskRunnable createSpeedTestRunnable(final AutoTask task) {
        if (canRun(task)) {
            // The speed test gets its own started HandlerThread, whose Looper it uses; the thread
            // is handed to TaskRunnable with it. No thread is created when the task cannot run.
            final HandlerThread thHandler = new HandlerThread("AutoSpeedThread");
            thHandler.start();
            final SpeedTestTask speedTestTask = new SpeedTestTask(this, task, thHandler.getLooper());
            return new TaskRunnable(this, task, speedTestTask, thHandler);
        }
        else {
            onTaskAborted(task);
        }

        return null;
    }

    private TaskRunnable createRunnable(final AutoTask task, final CallLifecycle autoTestInterface) {
        if (canRun(task)) {
            return new TaskRunnable(this, task, autoTestInterface);
        }
        onTaskAborted(task);

        return null;
    }

    private boolean hasTaskForAction(final String action) {
        if (autoTestConfig != null) {
            final List<AutoTask> tasks = autoTestConfig.getTasks();
            for (final AutoTask t : tasks) {
                if (t.getKey().equals(action)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first task whose taskId equals the broadcast extra, or null.
     */
    AutoTask findTask(final long taskTs) {
        if (autoTestConfig != null) {
            final List<AutoTask> tasks = autoTestConfig.getTasks();
            for (final AutoTask task : tasks) {
                if (task.taskId == taskTs) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * A pending task is one that has started and not finished; only the first such task in list
     * order is reported.
     */
    private AutoTask findPendingTask() {
        if (autoTestConfig != null) {
            final List<AutoTask> tasks = autoTestConfig.getTasks();
            for (final AutoTask task : tasks) {
                if (task.inProgress && !task.finished) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * A task already in progress is always refused, so a second alarm cannot start it twice. In
     * queued mode a task is also refused while another task is pending; it is then marked BLOCKED
     * with the blocker's type and id in its logger.
     */
    private boolean canRun(final AutoTask triggeredAutoTask) {
        final boolean queuedExecution = (autoTestConfig != null && autoTestConfig.isQueuedExecution());

        if (!triggeredAutoTask.inProgress) {
            if (queuedExecution) {
                final AutoTask pendingTask = findPendingTask();

                if (pendingTask != null) {
                    triggeredAutoTask.logger.setBlockType(pendingTask.type);
                    triggeredAutoTask.logger.setBlockId(pendingTask.taskId);
                    triggeredAutoTask.status = TaskEnums.TaskState.BLOCKED;
                }
                else {
                    return true;
                }
            }
            else {
                return true;
            }
        }

        return false;
    }
    
//    endregion

//    region AutoTaskListener callbacks
    @Override
    public void onTaskStarted(final AutoTask task) {
        // Listeners are notified before the task is marked in progress, and the ATTEMPT counter is
        // recorded after the start timestamp is saved.
        if (task != null) {
            notifyListeners(AutoTaskListener.TaskEventType.TASK_STARTED, task);
            task.inProgress = true;
            task.logger.applyTask(task);
            saveStartTs(task);
            
            if (taskCounter != null) {
                taskCounter.recordEvent(task, TaskCounters.CounterType.ATTEMPT);
            }
        }
    }

    @Override
    public void onTaskAborted(final AutoTask task) {
        Logger.log("RO.AutoTestController", "task aborted: " + task);
        finishTask(task, AutoTaskListener.TaskEventType.TASK_ABORTED);

        if (autoTestConfig.isQueuedExecution()) {
            advanceSequence(autoTestConfig, task);
        }
    }

    @Override
    public void onTaskFinished(final AutoTask task) {
        Logger.log("RO.AutoTestController", "task finished: " + task);
        finishTask(task, AutoTaskListener.TaskEventType.TASK_FINISHED);

        if (autoTestConfig.isQueuedExecution()) {
            advanceSequence(autoTestConfig, task);
        }
    }

    /**
     * Marks the task finished and not in progress, which clears it as the pending blocker for
     * queued canRun checks.
     */
    private void finishTask(final AutoTask task, final AutoTaskListener.TaskEventType reason) {
        if (task != null) {
            notifyListeners(reason, task);

            task.finished = true;
            task.inProgress = false;

            saveStopTs(task);
            releaseForTask(task, autoTestConfig);
            logTaskEvent(task);
            recordCounter(task, reason);
        }
    }

    private void recordCounter(final AutoTask task, final AutoTaskListener.TaskEventType reason) {
        if (taskCounter != null) {
            // Aborted tasks count as FAIL; every other reason counts as SUCCESS.
            taskCounter.recordEvent(task, reason == AutoTaskListener.TaskEventType.TASK_ABORTED ? TaskCounters.CounterType.FAIL
                            : TaskCounters.CounterType.SUCCESS);
        }
    }

    private void logTaskEvent(final AutoTask task) {
        if (testLog != null) {
            task.logger.applyTask(task);
            testLog.logEntry(task.logger);
        }
    }

    @Override
    public void onTaskProgress(final AutoTask task) {
        notifyListeners(AutoTaskListener.TaskEventType.TASK_PROGRESS, task);
    }

    private void advanceSequence(final AutoTestConfig config, final AutoTask task) {
        // With restart enabled the finished task is reset before the next one is picked, so the
        // sequence can loop back to it.
        if (config.isRestartSequence()) {
            task.reset();
        }

        final AutoTask nextTask = nextTask(config.getTasks(), task, config.isRestartSequence());

        if (nextTask == null) {
            // With no next task the sequence ends and its config is cleared.
            stopSequence(true);
        }
        else {
            scheduleAlarm(nextTask);
        }
    }

    /**
     * Example with 3 tasks: index 0 returns the task at index 1; index 2 returns null, or the task
     * at index 0 when restarted. A task missing from the list has index -1 and so returns the
     * first task.
     */
    AutoTask nextTask(final List<AutoTask> tasks, final AutoTask currentTask, final boolean isRestarted) {
        if (tasks.isEmpty() || currentTask == null) {
            return null;
        }

        final int currentTaskIndex = tasks.indexOf(currentTask);
        final boolean isLastTask = currentTaskIndex == tasks.size() - 1;

        if (isLastTask && isRestarted) {
            return tasks.get(0);
        }
        else {
            return isLastTask ? null : tasks.get(currentTaskIndex + 1);
        }
    }

    EventLogger getLog() {
        return this.testLog;
    }

    void reset() {
        if (autoTestConfig != null) {
            autoTestConfig.reset();
        }

        // The empty stored string makes a later AutoTestConfig.load() return false.
        storage.setAutoTestConfig("");
    }

    private void notifyListeners(final AutoTaskListener.TaskEventType type, final AutoTask task) {
        // Listeners are invoked while LOCK is held, so a slow listener delays other dispatches.
        synchronized (LOCK) {
            if (!listeners.isEmpty()) {
                for (final AutoTaskListener listener : listeners) {
                    switch (type) {
                        case TASK_STARTED:
                            listener.onTaskStarted(task);
                            break;
                        case TASK_ABORTED:
                            listener.onTaskAborted(task);
                            break;
                        case TASK_FINISHED:
                            listener.onTaskFinished(task);
                            break;
                        case TASK_PROGRESS:
                            listener.onTaskProgress(task);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void saveStartTs(final AutoTask task) {
        // Elapsed realtime feeds getSequenceState, while the preference stores wall-clock time
        // under the type-specific key.
        lastEventTs = SystemInfo.elapsedRealtime();

        final PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + startTsKey, SystemInfo.getCurrentTime());
        editor.apply();
    }

    private void saveStopTs(final AutoTask task) {
        lastEventTs = SystemInfo.elapsedRealtime();

        final PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + stopTsKey, SystemInfo.getCurrentTime());
        editor.apply();
    }

    /**
     * Zeroes both keys for every task type, and lastEventTs = 0 makes getSequenceState report
     * NOT_INITIATED.
     */
    private void resetTimestamps() {
        lastEventTs = 0;

        final PrefsEditor editor = new PrefsEditor();

        for (final TaskEnums.TaskType t : TaskEnums.TaskType.values()) {
            editor.putLong(t.toString() + startTsKey, 0);
            editor.putLong(t.toString() + stopTsKey, 0);
            editor.apply();
        }
    }

//    endregion

//    region Extra functionalities

    void setTaskCounter(final TaskCounters handler) {
        this.taskCounter = handler;
    }

    /**
     * Sequence-wide wakelock taken at start and released only in stopSequence.
     */
    private void acquireIfConfigured(final AutoTestConfig config) {
        if (config.isWakelockSequence()) {
            acquireWakeLock();
        }
    }

    private void releaseIfConfigured(final AutoTestConfig config) {
        if (config.isWakelockSequence()) {
            releaseWakeLock();
        }
    }

    private void acquireForTask(final AutoTask task, final AutoTestConfig config) {
        // Per-task acquisition for wifiOnly tasks. With a sequence wakelock this re-acquires it,
        // because acquireWakeLock releases the held lock first.
        if (task.wifiOnly || config.isWakelockSequence()) {
            acquireWakeLock();
        }
    }
    private void releaseForTask(final AutoTask task, final AutoTestConfig config) {
        // Releases only the per-task lock; a sequence-wide lock stays held until stopSequence.
        if (task.wifiOnly && !config.isWakelockSequence()) {
            releaseWakeLock();
        }
    }

    private void acquireWakeLock() {
        try {
            final PowerStateProvider pm = RuntimeHub.getPowerProvider();
            // Releasing first means at most one wakelock is held through the single field, so a
            // new acquisition replaces the earlier one.
            releaseWakeLock();
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");

                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        }
        catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

//    endregion

//    region Getters

    public AutoTestConfig getConfig() {
        return autoTestConfig;
    }

    SequenceState getSequenceState() {

        // No config or no recorded event since the last reset means the sequence has not begun.
        if (autoTestConfig == null || lastEventTs == 0) {
            return SequenceState.NOT_INITIATED;
        }

        final long eta = autoTestConfig.getEstimatedDuration();
        final long currentTs = SystemInfo.elapsedRealtime();
        // Allows 25% over the estimate. Example: an eta of 40,000 ms gives 50,000 ms, so 50,000 ms
        // or more since the last start/stop event means SUSPENDED. With no tasks the eta is 0, so
        // any elapsed time counts as SUSPENDED.
        final long deviation = (long) (eta * 1.25f);
        final long timeDeviation = Math.abs(currentTs - lastEventTs);

        return timeDeviation >= deviation ? SequenceState.SUSPENDED : SequenceState.ONGOING;
    }

//    endregion

    public enum SequenceState {
        NOT_INITIATED, ONGOING, SUSPENDED;
    }
}
