package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tm.monitoring.NetPerformDriver.await;
import static com.tm.monitoring.NetPerformDriver.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.lanberio.runtime.RuntimeHub;
import com.telvedor.TelveDor;
import com.tm.jobs.TaskScheduler;
import com.tm.limit.BaseLimit;
import com.tm.limit.LimitObserver;
import com.tm.limit.VoiceLimit;
import com.tm.lifecycle.StateMachine;
import com.tm.message.UploadParams;
import com.tm.prefs.AppPrefs;
import com.tm.task.TaskParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.StoreMessageServer;

/**
 * NetPerform behind its licence (see NetPerformDriver): the session and its collectors, call tracing, usage limits,
 * notification tasks and report uploads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetPerformMonitorTest {
    private StoreMessageServer store;
    private NetPerformMonitor monitor;

    @Before
    public void start() throws Exception {
        store = new StoreMessageServer(0);
        monitor = NetPerformDriver.start(store, new JSONObject());
    }

    @After
    public void stop() throws ReflectiveOperationException {
        NetPerformDriver.stop();
        store.stop();
    }

    @Test
    public void theMonitorRunsItsSessionWhileActiveAndStops() {
        assertEquals(StateMachine.State.ACTIVE, NetPerformMonitor.getLifecycleHandler().getState());
        assertTrue(TelveDor.isEnabled());
        TelephonyMonitor session = NetPerformMonitor.getSession();
        assertNotNull(session.getCallMonitor());
        assertNotNull(session.getUsageCollector());
        assertTrue(session.getStartTime() > 0);

        await(TelveDor::stop);

        assertEquals(StateMachine.State.INACTIVE, NetPerformMonitor.getLifecycleHandler().getState());
        assertNull(NetPerformMonitor.getSession());
        assertFalse(TelveDor.isEnabled());
    }

    @Test
    public void anOptOutBeforeAnyChoiceIsStored() {
        AppPrefs.setOptInOut(-4242); // what AppPrefs reads as no choice yet
        await(TelveDor::stop);

        assertEquals(Boolean.FALSE, AppPrefs.getOptInOut());
    }

    @Test
    public void aCellMeasuredJustNowIsReported() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setTimeStampNanos(SystemClock.elapsedRealtimeNanos()).build()));

        assertEquals(1, RuntimeHub.getNetworkProvider().getAllCellInfo().size());
    }

    @Test
    public void theUsageTracesReachTheDatabaseWhenTheSessionStops() {
        assertEquals(0, NetPerformMonitor.getTrafficDatabase().countTraceEntries());

        await(TelveDor::stop);

        runUntil(() -> NetPerformMonitor.getTrafficDatabase().countTraceEntries() > 0);
    }

    @Test
    public void theSessionsReportReachesTheStoreService() {
        NetPerformMonitor.getSession().upload(new UploadParams());
        runUntil(() -> store.messages.size() == 1);

        StoreMessageServer.Message message = store.messages.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), message.text("1C"));
        assertFalse(message.report.isEmpty());
    }

    @Test
    public void aFailedUploadIsQueuedThenSentAgain() throws Exception {
        int port = store.port();
        store.stop();
        NetPerformMonitor.getSession().upload(new UploadParams());
        runUntil(() -> NetPerformMonitor.getTrafficDatabase().countTxMessages() == 1);

        store = new StoreMessageServer(port);
        monitor.onJobDispatched(10121984);
        runUntil(() -> NetPerformMonitor.getTrafficDatabase().countTxMessages() == 0);
        assertTrue(store.messages.size() >= 1);
    }

    @Test
    public void outgoingIncomingAndMissedCallsEndUpAsCallRecords() {
        call(Duration.ZERO, Duration.ofSeconds(90));
        call(Duration.ofSeconds(5), Duration.ofSeconds(30));
        call(Duration.ofSeconds(20), Duration.ZERO);
        runUntil(() -> NetPerformMonitor.getInstance().getCdrData().length == 5);

        // type 0: count of calls, 1: their seconds, 2: count of missed calls; dir 0: outgoing, 1: incoming
        assertEquals("0,0=1 0,1=1 1,0=90 1,1=30 2,1=1", Arrays.stream(NetPerformMonitor.getInstance().getCdrData())
                .map(r -> r.getType() + "," + r.getDir() + "=" + r.getValue()).sorted().collect(Collectors.joining(" ")));
    }

    @Test
    public void theHourlyTickFindsAVoiceLimitReachedByTheCallsMade() throws Exception {
        List<BaseLimit.LimitType> reached = new CopyOnWriteArrayList<>();
        NetPerformMonitor.getEventDispatcher().addLimitListener(new LimitObserver() {
            @Override
            public void onLimitReached(BaseLimit limit) {
                reached.add(limit.getType());
            }

            @Override
            public void onLimitReset(BaseLimit limit) {
            }
        });
        call(Duration.ZERO, Duration.ofSeconds(90));
        runUntil(() -> NetPerformMonitor.getInstance().getCdrData().length == 2);
        AppPrefs.setLimitsVoice(new JSONArray().put(new JSONObject().put("type", BaseLimit.LimitType.VOICE.ordinal())
                .put("bs", BaseLimit.BillingCycle.MONTH.ordinal()).put("startts", System.currentTimeMillis())
                .put("dir", VoiceLimit.CallDirection.MO.ordinal()).put("limit", 1)).toString());
        await(TelveDor::stop);
        await(TelveDor::start); // the next session loads the limit
        assertEquals(0, new JSONArray(AppPrefs.getLimitsVoice()).getJSONObject(0).optInt("limitreached"));

        monitor.onJobDispatched(10121984);
        runUntil(() -> AppPrefs.getLimitsVoice().contains("\"limitreached\":1"));
        runUntil(() -> reached.contains(BaseLimit.LimitType.VOICE));
    }

    @Test
    public void theDelayedNotificationsOfTwoTasksReachTheListenerAndAStopCancelsThem() throws Exception {
        List<String> titles = new CopyOnWriteArrayList<>();
        monitor.addEventListener(event -> titles.add(event.getTitle()));
        long now = System.currentTimeMillis();
        TaskScheduler.TaskPersister.saveTasks(new TaskParser().parseTasks(new JSONObject().put("tasks", new JSONArray()
                .put(notificationTask("time", new JSONObject().put("type", "0"), now))
                .put(notificationTask("redial", new JSONObject().put("type", "1").put("redial_call_max_dur_sec", 60)
                        .put("redial_call_timespan_sec", 60), now)))));
        monitor.getTaskScheduler().refreshTasks(); // raises the time event
        Bundle redial = new Bundle();
        redial.putInt("CALL_DUR", 30);
        monitor.onTimedEvent(new TmEvent(TmEvent.EventType.REDIALING_EVENT, redial));
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        runUntil(() -> delayedEvents(alarms).size() == 2);

        for (PendingIntent alarm : delayedEvents(alarms)) {
            alarm.send();
        }
        runUntil(() -> titles.size() == 2);
        assertEquals(Arrays.asList("redial", "time"), titles.stream().sorted().collect(Collectors.toList()));

        await(TelveDor::stop);
        assertEquals(0, delayedEvents(alarms).size());
    }

    /** An event task due now that, [rule]'s event raised, shows a notification titled [name] five minutes later. */
    private static JSONObject notificationTask(String name, JSONObject rule, long now) throws Exception {
        return new JSONObject().put("type", "event_task").put("id", name).put("name", name).put("start_long", now - 60000)
                .put("dur_min", 60).put("task_rule", rule.put("hour_of_day_end", 24).put("time_delay_min", 5))
                .put("task_action", new JSONObject().put("type", "notif").put("notif_title", name));
    }

    private static List<PendingIntent> delayedEvents(ShadowAlarmManager alarms) {
        return alarms.getScheduledAlarms().stream().map(alarm -> alarm.operation)
                .filter(operation -> operation != null && shadowOf(operation).getSavedIntent().hasExtra("TM_EVENT_DELAYED_EXTRA"))
                .collect(Collectors.toList());
    }

    /**
     * Ringing (if [ringing] is not zero), off hook (if [length] is not zero), back to idle: the shadow hands each
     * state to the call state callbacks at once.
     */
    private static void call(Duration ringing, Duration length) {
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        if (!ringing.isZero()) {
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
            ShadowSystemClock.advanceBy(ringing);
        }
        if (!length.isZero()) {
            telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            ShadowSystemClock.advanceBy(length);
        }
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }
}
