package com.tm.monitoring;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.lanberio.runtime.RuntimeHub;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells which of the permissions the monitoring needs are declared and granted.
 */
public final class PhoneStateProvider {

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK
    };

    private final Context context;
    private final List<String> missingPermissions = new ArrayList<>();

    PhoneStateProvider(Context context) {
        this.context = context;
        refreshPermissions();
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPhoneStatePermission() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasPhonePermission() {
        return hasPhoneStatePermission();
    }

    public boolean hasLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * @return true when the phone state may be read, which the telephony display info needs
     */
    public boolean isEnabled() {
        return hasPhoneStatePermission();
    }

    /**
     * Call state callbacks need the phone state permission from Android 12 on.
     */
    public boolean canListenCallState() {
        return RuntimeHub.getSdkVersion() < Build.VERSION_CODES.S || hasPhoneStatePermission();
    }

    /**
     * Cell location updates need the fine location permission from Android 10 on.
     */
    public boolean canListenCellLocation() {
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.Q) {
            return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return hasLocationPermission();
    }

    /**
     * @return true when the user granted "usage access" to the app
     */
    public boolean hasStatsAccess() {
        try {
            return RuntimeHub.getAppOpsProvider().checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
            return false;
        }
    }

    public boolean isAvailable() {
        return hasStatsAccess();
    }

    /**
     * @param ignoreRequirement true to allow the statistics even when the per-uid traffic counters work
     * @return true when usage access is granted and the per-uid traffic counters can't be used
     */
    public boolean isStatsAccessAllowed(boolean ignoreRequirement) {
        return hasStatsAccess() && (ignoreRequirement || Boolean.TRUE.equals(AppPrefs.getUsageAccessRequired()));
    }

    /**
     * Called when the per-uid traffic counters show no traffic of other apps: usage access is needed.
     */
    public void onUidTrafficUnavailable() {
        AppPrefs.setUsageAccessRequired(true);
    }

    /**
     * @return true when the manifest declares every permission the monitoring needs
     */
    public boolean hasRequiredPermissions() {
        List<String> declared = getDeclaredPermissions();
        return declared.containsAll(Arrays.asList(REQUIRED_PERMISSIONS));
    }

    /**
     * @return true when the manifest declares the given permission
     */
    public boolean isDeclared(String permission) {
        return getDeclaredPermissions().contains(permission);
    }

    private List<String> getDeclaredPermissions() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return Arrays.asList(info.requestedPermissions);
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return new ArrayList<>();
    }

    public synchronized void refreshPermissions() {
        missingPermissions.clear();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!isGranted(permission)) {
                missingPermissions.add(permission);
            }
        }
    }

    public synchronized List<String> getMissingPermissions() {
        return new ArrayList<>(missingPermissions);
    }
}
