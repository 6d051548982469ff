package model;

public class DeviceInfo2 {
    private final String manufacturer;
    private final String model;
    private final String os;
    private final int sdk;
    private final String clientVersion;

    public DeviceInfo2(String manufacturer, String model, String os, int sdk, String clientVersion) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.os = os;
        this.sdk = sdk;
        this.clientVersion = clientVersion;
    }
}
