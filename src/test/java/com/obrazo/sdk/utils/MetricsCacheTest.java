package com.obrazo.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obrazo.sdk.database.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetricsCacheTest {

    // A new MetricsCache, reading what the database holds
    private static MetricsCache reopened() throws ReflectiveOperationException {
        Field instance = MetricsCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MetricsCache.getInstance2();
    }

    @Before
    public void open() {
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesSetAreReadBackByANewInstance() throws ReflectiveOperationException {
        MetricsCache cache = reopened();
        cache.setCellId(20841);
        cache.setRsrp(-97);
        cache.setStartTime(1_700_000_000_000L);

        MetricsCache next = reopened();
        assertEquals(20841, next.getCellId());
        assertEquals(-97, next.getRsrp());
        assertEquals(1_700_000_000_000L, next.getStartTime());
    }

    @Test
    public void clearEmptiesTheDatabase() throws ReflectiveOperationException {
        reopened().setMcc(283);
        reopened().clear();

        assertEquals(0, reopened().getMcc());
    }
}
