package com.tm.speedtest;

import static com.tm.monitoring.NetPerformDriver.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tm.autotest.AutoTestConfig;
import com.tm.monitoring.NetPerformDriver;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import stubs.SpeedTestServer;
import stubs.StoreMessageServer;

/**
 * NetPerform's speed test (an auto-test task of the session) and connection test (the scheduler tick) against the
 * loopback speed-test host, behind the licence (see NetPerformDriver); results are read where the SDK keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestTest {
    private final SpeedTestServer host = new SpeedTestServer();
    private final StoreMessageServer store = new StoreMessageServer(0);
    private NetPerformMonitor monitor;

    public SpeedTestTest() throws Exception {
    }

    private void start(String conntestUrl) throws Exception {
        monitor = NetPerformDriver.start(store, new JSONObject().put("core.conntest.url", conntestUrl));
    }

    @After
    public void stop() throws ReflectiveOperationException {
        NetPerformDriver.stop();
        host.stop();
        store.stop();
    }

    @Test
    public void anAutoSpeedTestMeasuresDownloadUploadAndPingOnTheHost() throws Exception {
        String base = host.url().replaceAll("/$", "");
        autoSpeedTest(base, new JSONObject().put("tm.core.st.flag.httping", 1).put("core.st.ping.http.cust.enabled", 1)
                .put("core.st.ping.http.url", base + "/testfolder/smallfile.gif"));
        String query = "SELECT speed, speed_upload, filesize, filesize_upload, min, avg, max FROM Speedtest";
        runUntil(() -> row(query) != null);

        double[] result = row(query);
        assertTrue("download kbit/s " + result[0], result[0] > 0);
        assertTrue("upload kbit/s " + result[1], result[1] > 0);
        long sent = host.requests("/testfolder/testvec_\\w+\\.bin").stream().mapToLong(r -> r.sent).sum();
        long received = host.requests("/testfolder/ds3jhgs7_0\\d\\.php").stream().mapToLong(r -> r.received).sum();
        assertTrue(result[2] + " of " + sent, result[2] > 0 && result[2] <= sent);
        assertTrue(result[3] + " of " + received, received > 0 && result[3] >= received);
        assertEquals(5, host.requests("/testfolder/smallfile.gif").size());
        assertTrue(0 <= result[5] && result[5] <= result[6] && result[4] <= result[6]);

        fireTaskAlarms(); // the next period runs the task again
        runUntil(() -> row("SELECT count(*) FROM Speedtest")[0] == 2);
    }

    @Test
    public void customDownloadAndUploadUrlsTakeThePlaceOfTheTargets() throws Exception {
        String base = host.url().replaceAll("/$", "");
        autoSpeedTest(base + "/target", new JSONObject().put("core.st.dl.cust.enabled", 1).put("core.st.dl.cust.url", base)
                .put("core.st.ul.cust.enabled", 1).put("core.st.ul.cust.url", base));
        runUntil(() -> row("SELECT speed FROM Speedtest") != null);

        assertEquals(0, host.requests("/target/.*").size());
        assertTrue(host.requests("/testfolder/testvec_\\w+\\.bin").size() > 0);
        assertTrue(host.requests("/testfolder/ds3jhgs7_0\\d\\.php").size() > 0);
    }

    @Test
    public void anAutoSpeedTestSkippedForWantOfAServerStillFinishesItsTask() throws Exception {
        autoSpeedTest("", new JSONObject().put("tm.core.st.skip", 0)); // skip 0: a failed download would not end the task
        runUntil(() -> AppPrefs.getInt("CNT_SUCCESS_" + AppPrefs.getStringOrDefault("KEY_CNT_KEYSET", ""), 0) == 1);
    }

    @Test
    public void theSchedulerTickRunsTheConnectionTestAndRecordsIt() throws Exception {
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(2)); // a deep sleep before the start: the tick and the last run share a clock
        start(host.url() + "testfolder/smallfile.gif");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31)); // the manager starts half-way through its hourly interval
        monitor.onJobDispatched(10121984);
        runUntil(() -> row("SELECT iResponseCode, iErrorCode FROM ConnectTest") != null);

        double[] result = row("SELECT iResponseCode, iErrorCode FROM ConnectTest");
        assertEquals(200, (int) result[0]);
        assertEquals(0, (int) result[1]);
        assertEquals(1, host.requests("/testfolder/smallfile.gif").size());
    }

    @Test
    public void onMobileTheConnectionTestFollowsTheMobileFlagOnly() throws Exception {
        start(host.url() + "testfolder/smallfile.gif");
        for (int mobile : new int[]{1, 0, 1}) { // three hourly ticks, the Wi-Fi flag off
            NetPerformMonitor.getFlagConfig().update(new JSONObject().put("flag.conntest.mobile", mobile).put("flag.conntest.wifi", 0));
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
            monitor.onJobDispatched(10121984);
        }
        runUntil(() -> row("SELECT count(*) FROM ConnectTest")[0] >= 2);

        assertEquals(2, host.requests("/testfolder/smallfile.gif").size());
    }

    @Test
    public void anUnreachableHostIsRecordedAsAConnectionError() throws Exception {
        int port = host.port();
        host.stop();
        start("http://localhost:" + port + "/testfolder/smallfile.gif");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        monitor.onJobDispatched(10121984);
        runUntil(() -> row("SELECT iResponseCode, iErrorCode FROM ConnectTest") != null);

        double[] result = row("SELECT iResponseCode, iErrorCode FROM ConnectTest");
        assertEquals(0, (int) result[0]);
        assertEquals(502, (int) result[1]);
    }

    /** Starts the session and an hourly auto-test task: a download and upload test on [target] with [st]; fires it. */
    private void autoSpeedTest(String target, JSONObject st) throws Exception {
        start(host.url());
        st.put("tm.core.st.flag.dl", 1).put("tm.core.st.flag.ul", 1).put("tm.core.st.requestmapping", 0)
                .put("core.st.urls", new JSONArray().put("0;" + target + ";0;AM")).put("core.st.dl.timeout.ms", 1000).put("core.st.ul.timeout.ms", 1000);
        NetPerformMonitor.getSession().getAutoTestManager().startWithConfig(new AutoTestConfig.Builder(new JSONObject()
                .put("core.auto.cfg.id", 1).put("core.auto.cfg.autostart", 1).put("core.auto.cfg.seq.tasks", new JSONArray().put(new JSONObject()
                        .put("core.auto.cfg.task.type", 1).put("core.auto.cfg.task.exeper", 3600000).put("core.auto.cfg.task.st", st)))).build());
        fireTaskAlarms();
    }

    private static void fireTaskAlarms() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
                && shadowOf(a.operation).getSavedIntent().getAction().startsWith("com.tm.autotest.")).forEach(alarms::fireAlarm);
    }

    /** The first row the query finds in the SDK's database, or null. */
    private static double[] row(String query) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(NetPerformMonitor.getConfig().getDbName()).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery(query, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            double[] values = new double[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = cursor.getDouble(i);
            }
            return values;
        }
    }
}
