package com.tm.monitoring.call.diag;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Tells whether the radio (RIL) logs can be read: directly, through the stored updates, or not at all.
 */
public class AvailabilityChecker {

    public enum AccessState {
        NOT_AVAILABLE(0), AVAILABLE(1), AVAILABLE_VIA_UPDATES(2);

        private final int value;

        AccessState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Context context;
    private AccessState accessState = AccessState.NOT_AVAILABLE;

    public AvailabilityChecker(Context context) {
        this.context = context;
        checkAccess();
    }

    /**
     * Checks again how the radio logs can be read.
     */
    public synchronized void checkAccess() {
        if (context == null) {
            accessState = AccessState.NOT_AVAILABLE;
        } else if (context.checkPermission(Manifest.permission.READ_LOGS, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            accessState = AccessState.AVAILABLE;
        } else if (SecureSettings.readEncryptedValue(context) != null) {
            accessState = AccessState.AVAILABLE_VIA_UPDATES;
        } else {
            accessState = AccessState.NOT_AVAILABLE;
        }
    }

    public synchronized AccessState getAccessState() {
        return accessState;
    }
}
