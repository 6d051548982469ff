/*
 * Checks on a background executor whether an su binary runs, and stores the result as the device
 * root state in app preferences.
 */
package com.tm.consent;

import com.tm.concurrent.TaskExecutor;
import com.tm.prefs.AppPrefs;

import java.io.IOException;

public class RootChecker {

    public static void checkRootAsync() {
        TaskExecutor.getInstance().execute(() -> AppPrefs.setDeviceRootState(isSuAvailable()));
    }

    private static boolean isSuAvailable() {
        String[] cmd = { "su", "-v" };
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            // Only exit status 0 from su -v counts as root. A missing binary makes exec throw
            // IOException, which yields false.
            return process.exitValue() == 0;
        } catch (IOException | InterruptedException ex) {
            return false;
        }
    }
}
