package com.tm.monitoring;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lanberio.runtime.RuntimeHub;
import com.telvedor.TelveDor;
import com.tm.config.JsonConfigParser;
import com.tm.speedtest.trigger.StatsCollector;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.StoreMessageServer;

/**
 * NetPerform tried behind its licence: the monitor initialised with a config parsed from plain JSON, then the calls
 * TelveDor.init() makes, then TelveDor.start; reports go to a StoreMessage stand-in.
 */
public final class NetPerformDriver {
    private NetPerformDriver() {
    }

    /** Starts the monitor with [config] (its upload host pointed at [store]) and waits until it is active. */
    public static NetPerformMonitor start(StoreMessageServer store, JSONObject config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        NetPerformMonitor monitor = NetPerformMonitor.initialize(app,
                new JsonConfigParser().parse(config.put("core.lz.01", store.url().replaceAll("/$", ""))));
        monitor.setup();
        monitor.start();
        await(TelveDor::start);
        return monitor;
    }

    /** Stops the monitor if it runs and forgets the singletons that hold this test's context. */
    public static void stop() throws ReflectiveOperationException {
        if (TelveDor.isEnabled()) {
            await(TelveDor::stop);
        }
        for (Field cached : new Field[]{NetPerformMonitor.class.getDeclaredField("instance"),
                RuntimeHub.class.getDeclaredField("instance"), StatsCollector.class.getDeclaredField("tracker")}) {
            cached.setAccessible(true);
            cached.set(null, null);
        }
    }

    /** Starts or stops TelveDor and waits for its answer. */
    public static void await(Consumer<TelveDor.Listener> startOrStop) {
        AtomicBoolean done = new AtomicBoolean();
        startOrStop.accept(() -> done.set(true));
        runUntil(done::get);
    }

    /** Runs the main looper and moves the clock (the SDK's rates and delays are measured on it) until [done]. */
    public static void runUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("Timed out", i < 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
