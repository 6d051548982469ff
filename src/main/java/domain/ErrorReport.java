package domain;

import java.util.Date;
import java.util.UUID;

import model.DeviceSnapshot;

public class ErrorReport {
    private final long counter;
    private final String app;
    private final DeviceSnapshot device;
    private final String error;
    private final Date date;
    private final UUID uuid;

    public ErrorReport(long counter, String app, DeviceSnapshot device, String error, Date date, UUID uuid) {
        this.counter = counter;
        this.app = app;
        this.device = device;
        this.error = error;
        this.date = date;
        this.uuid = uuid;
    }
}
