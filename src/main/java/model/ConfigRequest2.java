package model;

public class ConfigRequest2 {
    private final int sdk;
    private final long counter;
    private final DeviceSnapshot device;
    private final String os;
    private final DeviceStatus status;
    private final String clientVersion;

    public ConfigRequest2(int sdk, long counter, DeviceSnapshot device, String os, DeviceStatus status,
                          String clientVersion) {
        this.sdk = sdk;
        this.counter = counter;
        this.device = device;
        this.os = os;
        this.status = status;
        this.clientVersion = clientVersion;
    }
}
