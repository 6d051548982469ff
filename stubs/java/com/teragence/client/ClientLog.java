// Stand-in for com.teragence.client (the Teragence client library, not served): its message and exception log.
package com.teragence.client;

import android.util.Log;

public final class ClientLog {
    private ClientLog() {
    }

    public static void logMessage(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logException(String tag, Exception exception) {
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
    }
}
