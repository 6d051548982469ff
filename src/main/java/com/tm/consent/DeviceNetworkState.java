package com.tm.consent;

import android.annotation.SuppressLint;
import android.os.Build;

import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PowerStateProvider;

/**
 * Every query returns false when the API level is too low or any exception occurs, so false also
 * stands for "unknown".
 */
public class DeviceNetworkState {

    /**
     * Determine, if the android device is in idle mode.
     *
     * @return true, if the android device is in idle mode
     */
    public static boolean isDeviceIdleMode() {
        try {
            // The idle-mode query is only made from API 23.
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.M) {
                final PowerStateProvider powerManager = RuntimeHub.getPowerProvider();
                return powerManager.isDeviceIdleMode();
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return false;
    }

    /**
     * Determine, if the android device is in light idle mode.
     *
     * @return true, if the android device is in light idle mode
     */
    public static boolean isDataSaverEnabled() {
        try {
            // Only available for SDK 24 and above
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
                final PowerStateProvider powerManager = RuntimeHub.getPowerProvider();
                // Returns the provider's light idle state.
                return powerManager.isLightDeviceIdle();
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return false;
    }

    /**
     * Determine, if the device is in power save mode. Only available for API levels 21 and above
     *
     * @return true, if the device is in power save mode
     */
    @SuppressLint("NewApi")
    public static boolean isNetworkAvailableApi21() {
        try {
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                final PowerStateProvider powerManager = RuntimeHub.getPowerProvider();
                // Returns the provider's power save state, from API 21.
                return powerManager.isPowerSaveMode();
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return false;
    }

    /**
     * Determine, if the app is ignoring battery optimizations.
     *
     * @return true, if the app is ignoring battery optimizations - only available for API levels 23 and above
     */
    public static boolean isNetworkRestricted() {
        // status not available for API levels below 23
        if (RuntimeHub.getSdkVersion() < Build.VERSION_CODES.M) {
            // Below API 23, returns false without querying the provider.
            return false;
        }
        try {
            final String appBuild = NetPerformMonitor.getPackageName();
            // A null or empty package name gives false.
            if (appBuild != null && appBuild.length() > 0) {
                final PowerStateProvider powerManager = RuntimeHub.getPowerProvider();
                // True means the package is exempt from battery optimizations.
                return powerManager.isIgnoringBatteryOptimizations(appBuild);
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }

        return false;
    }

    /**
     * Determine, if the device is interactive. Available on all API levels
     *
     * @return true, if the device is interactive
     */
    public static boolean isNetworkAvailable() {
        boolean available = false;
        try {
            final PowerStateProvider pm = RuntimeHub.getPowerProvider();
            // Uses isInteractive from API 20 and falls back to isScreenOn on older levels. Any
            // failure leaves false.
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH) {
                available = pm.isInteractive();
            } else {
                //noinspection deprecation
                available = pm.isScreenOn();
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }

        return available;
    }
}
