package model;

public class DeviceInfo {
    private final String manufacturer;
    private final String model;
    private final String os;
    private final int sdk;
    private final String clientVersion;
    private final String batteryLevel;
    private final boolean batteryPresent;

    public DeviceInfo(String manufacturer, String model, String os, int sdk, String clientVersion,
                      String batteryLevel, boolean batteryPresent) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.os = os;
        this.sdk = sdk;
        this.clientVersion = clientVersion;
        this.batteryLevel = batteryLevel;
        this.batteryPresent = batteryPresent;
    }
}
