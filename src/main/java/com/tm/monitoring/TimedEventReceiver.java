/*
 * Turns queued monitoring events into notification events for registered RoEventListeners, driven
 * by task configs from TaskScheduler. sendEvent posts a Message on an internal Handler;
 * handleMessage maps its what to a TmEvent.EventType and, for time and redialing events, finds the
 * matching active EventTask, checks call limits (redial only) plus persisted event and recurrence
 * counters, and builds a notification RoEvent. scheduleTask either broadcasts that event at once
 * under a wake lock or sets an alarm whose PendingIntent returns to onReceive as a
 * TM_EVENT_DELAYED broadcast. pendingEvents records alarmed events so cancelPendingEvents can
 * cancel them along with queued messages.
 */
package com.tm.monitoring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.client.sdk.events.RoEvent;
import com.client.sdk.events.RoEventListener;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.AlarmScheduler;
import com.tm.consent.DataCodec;
import com.tm.consent.IntentUtils;
import com.tm.jobs.TaskScheduler;
import com.tm.location.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.task.config.ActionElement;
import com.tm.task.config.TaskConfig;
import com.tm.task.config.TaskConfig.TaskType;
import com.tm.task.config.TaskRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class TimedEventReceiver extends BroadcastReceiver implements Handler.Callback {
    /**
     * Static, so a single monitor guards the listener lists of all instances; addListener and
     * broadcastEvent both take it.
     */
    private static final Object lock = new Object();

    private final ArrayList<RoEventListener> listeners = new java.util.ArrayList<RoEventListener>();
    private Calendar calendar;
    private TaskScheduler scheduler;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds events that got an alarm; scheduleTask adds to it and cancelPendingEvents rebuilds
     * their PendingIntents to cancel them, then clears it.
     */
    private List<RoEvent> pendingEvents = new ArrayList<>();

    TimedEventReceiver(TaskScheduler tmScheduler) {
        // Handler(Callback) binds to the calling thread's Looper, so every queued event is handled
        // on the thread that built this receiver.
        handler = new Handler(this);
        scheduler = tmScheduler;
        calendar = Calendar.getInstance();
        final long currentTime = SystemInfo.getCurrentTime();
        calendar.setTimeInMillis(currentTime);
        final IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(DataCodec.prefixWithAppId("TM_EVENT_DELAYED"));
        // From API 33 a receiver for non-system broadcasts must state its export status;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which includes the alarm's
        // PendingIntent.
        if (RuntimeHub.getSdkVersion() >= 33) {
            NetPerformMonitor.getContext().registerReceiver(this, eventFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            NetPerformMonitor.getContext().registerReceiver(this, eventFilter);
        }
    }

    /**
     * Enqueues an event into the internal handler queue. A time event that is
     * already queued is not enqueued again.
     * @param event event
     */
    void sendEvent(final TmEvent event) {
        if (handler == null) {
            return;
        }
        final Message msg = new Message();
        msg.what = event.getTypeKey();
        if(event.getBundle() != null) {
            msg.setData(event.getBundle());
        }
        // A time event whose key already has a message waiting is dropped, so two quick sends with
        // the same key give one handling; other event types are always queued.
        if(event.getEventType() == TmEvent.EventType.TIME_EVENT) {
            if (handler.hasMessages(event.getTypeKey())) {
                return;
            }
        }
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        try {
            // msg.what is used as an index into the enum's values; a key outside that range
            // throws, and the catch below reports it.
            final TmEvent.EventType eventType = TmEvent.EventType.values()[msg.what];
            final Bundle bundle = msg.getData();

            switch (eventType) {
                case TIME_EVENT:
                    handleTimeEvent(new TmEvent(eventType, bundle));
                    break;
                case REDIALING_EVENT:
                    // No break here: control falls into default, which only breaks.
                    handleRedialEvent(new TmEvent(eventType, bundle));
                default:
                    break;
            }
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
        // Returning false lets the Handler's own handleMessage run as well, which for a plain
        // Handler does nothing.
        return false;
    }

    /**
     * Dispatch a timed event
     */
    private void handleTimeEvent(final TmEvent event) {
        final TaskConfig task = findTask(TaskType.EventTask, event.getTypeKey());
        // isExecuted keeps a task off once shouldRunTask has marked it done.
        if (task != null && task.hasSchedule() && task.hasAction() && !task.isExecuted()) {
            final TaskRule taskSchedule = task.getSchedule();
            if (shouldRunTask(task, taskSchedule)) {
                scheduleTask(task, taskSchedule);
                // If a repeat is set for this event after it is executed. Schedule it again.
                if (taskSchedule.getRepeatSeconds() > 0) {
                    // Removing first leaves exactly one pending repeat for this key; e.g.
                    // getRepeatSeconds 30 re-posts it 30000 ms later, as an empty message without
                    // the original bundle.
                    handler.removeMessages(event.getTypeKey());
                    handler.sendEmptyMessageDelayed(event.getTypeKey(), taskSchedule.getRepeatSeconds() * 1000L);
                }
            }
        }
    }

    private void handleRedialEvent(TmEvent event) {
        Bundle bundle = event.getBundle();
        // Without a bundle both values stay 0, and shouldRedial then checks 0 against the
        // configured limits.
        int redialCallDurSec = 0;
        int redialCallTimespan = 0;
        if(bundle != null) {
            redialCallDurSec = bundle.getInt("CALL_DUR",0);
            redialCallTimespan = bundle.getInt("CALL_TIMESPAN",0);
        }
        final TaskConfig task = findTask(TaskType.EventTask, event.getTypeKey());
        if (task != null && task.hasSchedule() && task.hasAction() && !task.isExecuted()) {
            final TaskRule taskSchedule = task.getSchedule();
            if (shouldRedial(task, taskSchedule, redialCallDurSec, redialCallTimespan)) {
                scheduleTask(task, taskSchedule);
            }
        }
    }

    private void scheduleTask(final TaskConfig task, final TaskRule taskSchedule) {
        RoEvent roEvent = buildNotificationEvent(task);
        if(roEvent == null){
            return;
        }
        // The wait is the larger of the time until the hour window and the fixed delay; e.g.
        // window 9–17 at 10:00 with 5 minutes gives max(0, 300000) = 300000 ms and an alarm, while
        // 0 and 0 broadcast at once.
        final long msgDelayInMs = Math.max(
                getMillisUntilHourWindow(taskSchedule.getStartHour(), taskSchedule.getEndHour()),
                taskSchedule.getDelayMinutes() * 60000L);
        if (msgDelayInMs > 0) {
            scheduleAlarm(roEvent, msgDelayInMs);
            // remember this event to cancel later on
            if(!pendingEvents.contains(roEvent)) {
                pendingEvents.add(roEvent);
            }
        } else {
            final boolean isSdkActive = NetPerformMonitor.getInstance().getSdkState().isActive();
            // A wake lock is taken only while the SDK is inactive; releaseWakeLock runs either way
            // and does nothing when no lock is held.
            if (!isSdkActive) {
                acquireWakeLock();
            }
            broadcastEvent(roEvent);
            releaseWakeLock();
        }
    }

    private void scheduleAlarm(RoEvent roEvent, long msgDelayInMs) {
        final PendingIntent pendingIntent = createPendingIntent(roEvent);
        SystemInfo.scheduleAlarm(pendingIntent, msgDelayInMs);
    }

    /**
     * Create a pending intent with the given event to call the onReceive event later on.
     */
    private PendingIntent createPendingIntent(RoEvent roEvent) {
        final Intent intent = IntentUtils.putParcelable(new Intent(DataCodec.prefixWithAppId("TM_EVENT_DELAYED")), "TM_EVENT_DELAYED_EXTRA", roEvent);
        // The request code is the hash of the task name, so all events of one task share a
        // PendingIntent slot and cancelPendingEvents can rebuild a matching intent to cancel the
        // alarm; a null task name gives 0.
        return PendingIntent.getBroadcast(NetPerformMonitor.getContext(), Objects.hashCode(roEvent.getTaskName()), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcasts the notification event carried by a delayed TM_EVENT_DELAYED intent.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Only the app-prefixed TM_EVENT_DELAYED action that carries the event extra is
            // handled; any other intent is ignored.
            if ((intent != null) && (intent.getAction() != null)
                    && intent.getAction().equals(DataCodec.prefixWithAppId("TM_EVENT_DELAYED"))
                    && intent.hasExtra("TM_EVENT_DELAYED_EXTRA")) {
                acquireWakeLock();
                broadcastEvent(IntentUtils.<RoEvent>getParcelable(intent, "TM_EVENT_DELAYED_EXTRA"));
                releaseWakeLock();
            }
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    private void acquireWakeLock() {
        try {
            if (wakeLock != null) {
                // An earlier lock is released first, so this instance holds at most one wake lock.
                wakeLock.release();
            }

            wakeLock = RuntimeHub.getPowerProvider().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "TMEventEngine Wakelock");

            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            // Cleared so a later release call finds nothing to release.
            wakeLock = null;
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Example with a required event count of 1 and recurrence 3: the first two qualifying events
     * return true, the third makes checkRecurrence true, marks the task executed and returns
     * false. With recurrence 1 the task is marked executed on this call whatever it returns; with
     * recurrence 0 or less it is never marked here.
     */
    private boolean shouldRunTask(TaskConfig task, TaskRule taskSchedule) {
        // check the number of times this event should occur before this task is executed
        boolean preconditionSatisfied = checkEventCount(task.getTaskId(), taskSchedule.getRequiredEventCount());

        // check how often this task should be executed in general
        boolean maxCountReached = false;
        if (preconditionSatisfied) {
            maxCountReached = checkRecurrence(task.getTaskId(), taskSchedule.getRecurrence());
        }

        if (maxCountReached || taskSchedule.getRecurrence()== 1) {
            task.markExecutedAndSave();
        }
        return preconditionSatisfied && !maxCountReached;
    }

    private boolean shouldRedial(TaskConfig task, TaskRule taskSchedule, int redialCallDurSec, int redialCallTimespan) {
        // check whether the call matches the configured duration and timespan
        boolean preconditionSatisfied = false;
        // All bounds are inclusive; e.g. min 10 s, max 60 s, max timespan 120 accepts duration 60
        // with timespan 120 and rejects duration 61. A rejected call returns before either
        // persisted counter is touched.
        if(redialCallDurSec >= taskSchedule.getMinCallDurationSec() &&
                redialCallDurSec <= taskSchedule.getMaxCallDurationSec() &&
                redialCallTimespan <= taskSchedule.getMaxCallTimespan()) {
            preconditionSatisfied = true;
        }
        if(!preconditionSatisfied) {
            return false;
        }

        // From here the counting and marking follow the same steps as shouldRunTask.
        preconditionSatisfied = checkEventCount(task.getTaskId(), taskSchedule.getRequiredEventCount());
        boolean maxCountReached = false;
        if (preconditionSatisfied) {
            maxCountReached = checkRecurrence(task.getTaskId(), taskSchedule.getRecurrence());
        }

        if (maxCountReached || taskSchedule.getRecurrence()== 1) {
            task.markExecutedAndSave();
        }

        return preconditionSatisfied && !maxCountReached;
    }

    private boolean checkRecurrence(String taskId, int maxRecurrence) {
        // A limit of 1 or less never counts as reached and leaves stored counts alone.
        if(maxRecurrence <= 1) {
            return false;
        }
        // check how often this task should be executed in general
        String preference = taskId + "_roEventCount";
        // The count persists under taskId + "_roEventCount"; e.g. with a limit of 3 the stored
        // value goes 0→1, 1→2, then reaches 3, reports the limit and is stored as 0.
        int roEventCount = AppPrefs.getInt(preference, 0) + 1;
        boolean maxCountReached = false;
        if (roEventCount >= maxRecurrence) {
            maxCountReached = true;
            roEventCount = 0;
        }
        PrefsEditor editor = new PrefsEditor();
        editor.putInt(preference, roEventCount);
        editor.commit();
        return maxCountReached;
    }

    private boolean checkEventCount(String taskId, int minEventsForTaskExecution) {
        // Example with a required count of 3: the stored value goes 0→1 and 1→2 returning false,
        // then reaches 3, returns true and is stored as 0, so every third event passes. A
        // requirement of 1 or less passes at once without touching storage.
        if(minEventsForTaskExecution <= 1) {
            return true;
        }
        // check how often this event should happen until the task should be executed
        String preference = taskId + "_tmEventCount";
        int tmEventCount = AppPrefs.getInt(preference, 0) + 1;
        boolean preconditionSatisfied = true;
        if (tmEventCount < minEventsForTaskExecution) {
            preconditionSatisfied = false;
        } else {
            tmEventCount = 0;
        }
        PrefsEditor editor = new PrefsEditor();
        editor.putInt(preference, tmEventCount);
        editor.commit();
        return preconditionSatisfied;
    }

    /**
     * Returns, in milliseconds, how long it will take to enter the specified
     * time window given in hours. If the current time is already within a time
     * window, it returns zero.
     */
    private long getMillisUntilHourWindow(int startingHour, int endingHour) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
        long currentTimeInMs = SystemInfo.getCurrentTime();
        // Reuses the shared calendar field; the window runs from startingHour:00 to endingHour:00
        // of the current day, both ends inclusive.
        calendar.setTimeInMillis(currentTimeInMs);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, startingHour);
        long timeStartingTime = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, endingHour);
        if ((currentTimeInMs <= calendar.getTimeInMillis()) && (currentTimeInMs >= timeStartingTime)) {
            return 0;
        } else {
            // Example with start 9 and end 17: at 07:15 the result is 6,300,000 ms (1 h 45 min);
            // at 20:30 the next day's 09:00 is used, giving 45,000,000 ms (12 h 30 min).
            if (currentTimeInMs < timeStartingTime) {
                return Math.abs(timeStartingTime - currentTimeInMs);
            }
            calendar.set(Calendar.HOUR_OF_DAY, startingHour);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            return Math.abs(calendar.getTimeInMillis() - currentTimeInMs);
        }
    }

    private RoEvent buildNotificationEvent(final TaskConfig task) {
        final ActionElement actionElement = task.getActionElement();
        // Only a "notif" action yields an event; any other task gets null, and scheduleTask then
        // does nothing.
        if ((actionElement != null) && actionElement.getType().equals("notif")) {
            final RoEvent roEvent = new RoEvent();
                    roEvent.setType(RoEvent.RoEventType.NOTIFICATION);
                    roEvent.setTickerText(actionElement.getTickerText());
                    roEvent.setTitle(actionElement.getTitle());
                    roEvent.setSummary(actionElement.getSummary());
                    roEvent.setContent(actionElement.getContent());
                    roEvent.setNotificationToneEnabled(actionElement.isNotificationToneEnabled());
                    if (actionElement.getNotificationAction() != null) {
                        roEvent.setNotificationAction(actionElement.getNotificationAction());
                    }
                    // The task id becomes the task name, which createPendingIntent hashes into the
                    // request code.
                    roEvent.setTaskName(task.getTaskId());
                    return roEvent;
        }
        return null;
    }

    /**
     * Returns the first active task of the given type whose schedule eventId equals the key in
     * decimal, e.g. key 4 matches eventId "4"; it returns null when the scheduler is null or no
     * task matches.
     */
    private TaskConfig findTask(final TaskType taskType, int key) {
        if (scheduler != null) {
            final List<TaskConfig> activeTasks = scheduler
                    .getActiveTasks(SystemInfo.getCurrentTime());
            if (!activeTasks.isEmpty()) {
                for (final TaskConfig task : activeTasks) {
                    if ((task != null) && (task.getTaskType() == taskType) && task.hasSchedule() && (task.getSchedule().getEventId().equals(String.valueOf(key)))) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    void addListener(final RoEventListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private void broadcastEvent(final RoEvent event) {
        // Listeners run synchronously while holding the static lock, in registration order, so an
        // addListener on another thread waits until they finish.
        synchronized (lock) {
            for (final RoEventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }

    void cancelPendingEvents() {
        // Clears queued messages for every event type's ordinal, including delayed time-event
        // repeats, before cancelling the alarms recorded in pendingEvents.
        for (TmEvent.EventType eventType : TmEvent.EventType.values()) {
            if(handler != null && handler.hasMessages(eventType.ordinal())) {
                handler.removeMessages(eventType.ordinal());
            }
        }
        if(!pendingEvents.isEmpty()) {
            // remove alarms
            for (RoEvent roEvent : pendingEvents) {
                PendingIntent alarmIntent = createPendingIntent(roEvent);
                AlarmScheduler alarmScheduler = RuntimeHub.getAlarmScheduler();
                if(alarmIntent != null) {
                    alarmScheduler.cancelAlarm(alarmIntent);
                }
            }
            pendingEvents.clear();
        }
    }
}
