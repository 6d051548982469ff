package model;

import java.util.UUID;

public class RegisterDeviceRequest {
    private final String product;
    private final UUID uuid;
    private final DeviceInfo2 deviceInfo;
    private final DeviceSnapshot device;
    private final DeviceStatus status;

    public RegisterDeviceRequest(String product, UUID uuid, DeviceInfo2 deviceInfo, DeviceSnapshot device,
                                 DeviceStatus status) {
        this.product = product;
        this.uuid = uuid;
        this.deviceInfo = deviceInfo;
        this.device = device;
        this.status = status;
    }
}
