package com.tm.service.usage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tm.consent.TrafficDatabase;
import com.tm.monitoring.NetPerformDriver;
import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StoreMessageServer;

/**
 * An app's trace entry as the usage tracker saves it on stop and loads it on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UidTraceEntriesTest {

    @Test
    public void theFlagsOfAnInstalledAndOfAnUninstalledAppReadBackAsSaved() throws Exception {
        StoreMessageServer store = new StoreMessageServer(0);
        try {
            NetPerformDriver.start(store, new JSONObject());
            TrafficDatabase database = NetPerformMonitor.getTrafficDatabase();
            UidTraceEntries installed = new UidTraceEntries(10100, "Maps");
            installed.monitored = true;
            installed.appNameResolved = true;
            installed.saveTo(database);
            UidTraceEntries uninstalled = new UidTraceEntries(10101, "Old");
            uninstalled.blocked = true;
            uninstalled.saveTo(database);

            assertEquals("monitored app-name", flags(database, 1));
            assertEquals("blocked", flags(database, 2));
        } finally {
            NetPerformDriver.stop();
            store.stop();
        }
    }

    private static String flags(TrafficDatabase database, int id) {
        UidTraceEntries read = new UidTraceEntries();
        read.loadFrom(database, id);
        return String.join(" ", read.monitored ? "monitored" : "", read.packageResolved ? "package" : "",
                read.appNameResolved ? "app-name" : "", read.blocked ? "blocked" : "").trim().replaceAll(" +", " ");
    }
}
