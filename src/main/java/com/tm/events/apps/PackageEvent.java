package com.tm.events.apps;

public class PackageEvent {
    public long timestamp;
    public String packageName;

    public PackageEvent(long timestamp, String packageName) {
        this.timestamp = timestamp;
        // Null becomes empty so the field is never null.
        if (packageName == null) {
            this.packageName = "";
        } else {
            this.packageName = packageName;
        }
    }
}
