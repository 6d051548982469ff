package com.tm.monitoring.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.evrezo.observer.PowerStateListener;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PowerStateProvider;
import com.tm.config.CoreConfig;
import com.tm.config2.FlagConfig;
import com.tm.consent.TrafficDatabase;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

import java.util.TreeMap;

/**
 * Traces the battery and power state of the device at the configured interval.
 */
public class BatteryTrace implements PowerStateListener {

    private static final int MAX_DAYS = 7;

    private final TrafficDatabase database;
    private final TreeMap<Long, BatteryInfo> entries = new TreeMap<>();
    private long lastSampleTs = 0L;

    public BatteryTrace(TrafficDatabase database) {
        this.database = database;
    }

    /**
     * Reads the current battery state from the sticky battery intent.
     *
     * @return the current state, with -1 values where the state can't be read
     */
    public static BatteryInfo getDefault() {
        int level = -1;
        int status = -1;
        int plugged = -1;
        int voltage = -1;
        int temperature = -1;
        int displayState = -1;
        BatteryStates.DozeMode dozeMode = BatteryStates.DozeMode.UNKNOWN;
        BatteryStates.PowerSaveMode powerSaveMode = BatteryStates.PowerSaveMode.UNKNOWN;
        BatteryStates.BatteryOptimization optimization = BatteryStates.BatteryOptimization.UNKNOWN;
        try {
            Context context = NetPerformMonitor.getContext();
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                level = rawLevel >= 0 && scale > 0 ? rawLevel * 100 / scale : -1;
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            }
            PowerStateProvider power = RuntimeHub.getPowerProvider();
            displayState = power.isInteractive() ? 1 : 0;
            dozeMode = power.isDeviceIdleMode() ? BatteryStates.DozeMode.ON : BatteryStates.DozeMode.OFF;
            powerSaveMode = power.isPowerSaveMode() ? BatteryStates.PowerSaveMode.ON : BatteryStates.PowerSaveMode.OFF;
            optimization = power.isIgnoringBatteryOptimizations(context.getPackageName())
                    ? BatteryStates.BatteryOptimization.IGNORED : BatteryStates.BatteryOptimization.OPTIMIZED;
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return new BatteryInfo(SystemInfo.getCurrentTime(), level, status, voltage, temperature, displayState,
                plugged, dozeMode, powerSaveMode, optimization);
    }

    /**
     * Reads the current battery state and records it when the trace interval has passed.
     *
     * @return the current battery state
     */
    public synchronized BatteryInfo update() {
        BatteryInfo info = getDefault();
        FlagConfig flags = NetPerformMonitor.getFlagConfig();
        CoreConfig config = NetPerformMonitor.getConfig();
        if (flags != null && config != null && flags.isBatteryTrace()) {
            long intervalMs = config.getBatteryTraceInterval() * 60000L;
            if (Math.abs(info.getTimestamp() - lastSampleTs) >= intervalMs) {
                lastSampleTs = info.getTimestamp();
                entries.put(info.getTimestamp(), info);
            }
        }
        return info;
    }

    public synchronized void save() {
        if (database.saveBatteryInfo(entries, MAX_DAYS)) {
            entries.clear();
        }
    }

    public synchronized void reset() {
        entries.clear();
        lastSampleTs = 0L;
    }

    @Override
    public void onDozeMode(BatteryStates.DozeMode mode) {
        update();
    }

    @Override
    public void onPowerSaveMode(BatteryStates.PowerSaveMode mode) {
        update();
    }
}
