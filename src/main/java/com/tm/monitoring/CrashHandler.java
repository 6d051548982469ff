package com.tm.monitoring;

import com.tm.consent.FileStorage;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records uncaught exceptions (in the error report and in the dump file of the app version) before
 * handing them to the handler that was installed before.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            NetPerformMonitor.reportError(throwable);
            NetPerformMonitor monitor = NetPerformMonitor.getInstance();
            if (monitor != null && monitor.dumpFileName != null) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                FileStorage.write(trace.toString().getBytes(), monitor.dumpFileName);
            }
        } catch (Exception e) {
            // the original handler must still run
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
