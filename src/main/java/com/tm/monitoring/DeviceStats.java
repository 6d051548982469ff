package com.tm.monitoring;

import com.lanberio.runtime.RuntimeHub;
import com.tm.consent.DeviceNetworkState;

/**
 * The platform state of the device at one point in time: OS level, interactivity, idle and power save modes.
 */
public final class DeviceStats {

    private final int sdkVersion;
    private final boolean interactive;
    private final boolean deviceIdle;
    private final boolean lightIdle;
    private final boolean powerSave;
    private final boolean ignoringBatteryOptimizations;

    DeviceStats() {
        sdkVersion = RuntimeHub.getSdkVersion();
        interactive = DeviceNetworkState.isNetworkAvailable();
        deviceIdle = DeviceNetworkState.isDeviceIdleMode();
        lightIdle = DeviceNetworkState.isDataSaverEnabled();
        powerSave = DeviceNetworkState.isNetworkAvailableApi21();
        ignoringBatteryOptimizations = DeviceNetworkState.isNetworkRestricted();
    }

    /**
     * @return the state as a report section
     */
    public String toTextSummary() {
        return "pf{" + sdkVersion + "|" + (interactive ? 1 : 0) + "|" + (deviceIdle ? 1 : 0) + "|"
                + (lightIdle ? 1 : 0) + "|" + (powerSave ? 1 : 0) + "|" + (ignoringBatteryOptimizations ? 1 : 0) + "}";
    }
}
