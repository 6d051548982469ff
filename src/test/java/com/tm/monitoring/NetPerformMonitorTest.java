package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.waitFor;

import android.Manifest;
import android.app.Application;

import com.telvedor.TelveDor;
import com.tm.config.JsonConfigParser;
import com.tm.lifecycle.StateMachine;
import com.tm.message.UploadParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.StoreMessageServer;

/**
 * NetPerform behind its licence: the monitor initialised with a config parsed from plain JSON, then the calls
 * TelveDor.init(), start and stop make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetPerformMonitorTest {
    private StoreMessageServer store;
    private NetPerformMonitor monitor;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        store = new StoreMessageServer(0);
        monitor = NetPerformMonitor.initialize(app, new JsonConfigParser().parse(
                new JSONObject().put("core.lz.01", store.url().replaceAll("/$", ""))));
        monitor.setup();
        monitor.start();
        AtomicBoolean started = new AtomicBoolean();
        TelveDor.start(() -> started.set(true));
        waitFor(started::get);
    }

    @After
    public void stop() throws ReflectiveOperationException {
        if (TelveDor.isEnabled()) {
            AtomicBoolean stopped = new AtomicBoolean();
            TelveDor.stop(() -> stopped.set(true));
            waitFor(stopped::get);
        }
        store.stop();
        Field instance = NetPerformMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theMonitorRunsItsSessionWhileActiveAndStops() {
        assertEquals(StateMachine.State.ACTIVE, NetPerformMonitor.getLifecycleHandler().getState());
        assertTrue(TelveDor.isEnabled());
        TelephonyMonitor session = NetPerformMonitor.getSession();
        assertNotNull(session.getCallMonitor());
        assertNotNull(session.getTrafficStore());
        assertTrue(session.getStartTime() > 0);

        AtomicBoolean stopped = new AtomicBoolean();
        TelveDor.stop(() -> stopped.set(true));
        waitFor(stopped::get);

        assertEquals(StateMachine.State.INACTIVE, NetPerformMonitor.getLifecycleHandler().getState());
        assertNull(NetPerformMonitor.getSession());
        assertFalse(TelveDor.isEnabled());
    }

    @Test
    public void theUsageTracesReachTheDatabaseWhenTheSessionStops() {
        assertEquals(0, NetPerformMonitor.getTrafficDatabase().countTraceEntries());

        AtomicBoolean stopped = new AtomicBoolean();
        TelveDor.stop(() -> stopped.set(true));
        waitFor(stopped::get);

        waitFor(() -> NetPerformMonitor.getTrafficDatabase().countTraceEntries() > 0);
    }

    @Test
    public void theSessionsReportReachesTheStoreService() {
        NetPerformMonitor.getSession().upload(new UploadParams());
        waitFor(() -> store.messages.size() == 1);

        StoreMessageServer.Message message = store.messages.get(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), message.text("1C"));
        assertFalse(message.report.isEmpty());
    }

    @Test
    public void aFailedUploadIsQueuedThenSentAgain() throws Exception {
        int port = store.port();
        store.stop();
        NetPerformMonitor.getSession().upload(new UploadParams());
        waitFor(() -> NetPerformMonitor.getTrafficDatabase().countTxMessages() == 1);

        store = new StoreMessageServer(port);
        monitor.onJobDispatched(10121984);
        waitFor(() -> NetPerformMonitor.getTrafficDatabase().countTxMessages() == 0);
        assertTrue(store.messages.size() >= 1);
    }
}
