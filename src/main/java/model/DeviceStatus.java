package model;

public class DeviceStatus {
    private final String deviceId;
    private final String simSerial;

    public DeviceStatus(String deviceId, String simSerial) {
        this.deviceId = deviceId;
        this.simSerial = simSerial;
    }
}
