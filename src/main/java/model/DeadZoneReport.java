package model;

import domain.DeadZone;

public class DeadZoneReport {
    private final DeadZone[] deadZones;
    private final String app;
    private final DeviceInfo deviceInfo;
    private final DeviceStatus status;

    public DeadZoneReport(DeadZone[] deadZones, String app, DeviceInfo deviceInfo, DeviceStatus status) {
        this.deadZones = deadZones;
        this.app = app;
        this.deviceInfo = deviceInfo;
        this.status = status;
    }
}
