/*
 * On construction it registers itself with the shared monitor as a report source titled "LOGAT".
 * It writes events as metadata under that tag, wrapped in an "e" field. Test events are echoed to
 * logcat only after logging is turned on.
 */
package com.tm.calls.events;

import android.util.Log;

import com.tm.autotest.TestEvent;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.ReportSource;

public class EventLogger implements ReportSource {
    private final NetPerformMonitor monitor = NetPerformMonitor.getInstance();
    /**
     * False by default, so nothing goes to logcat until setLogcatEnabled(true) is called.
     */
    private boolean enabled;

    public EventLogger() {
        monitor.addTagHeader(this);
    }

    public void logEntry(JsonWritable event) {
        monitor.writeMetadata("LOGAT", new JsonBuilder().putObject("e", event).toString());
    }

    public void setLogcatEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logTestEvent(TestEvent testEvent) {
        if (enabled) {
            Log.i("RO_APCLog", testEvent.toString());
        }
    }

    @Override
    public String getTitle() {
        return "LOGAT";
    }

    @Override
    public String getSummary() {
        return "v{6}";
    }

    @Override
    public ReportSource.ReportPayload getSender() {
        return null;
    }
}
