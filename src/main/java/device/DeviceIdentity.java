package device;

public interface DeviceIdentity {
    String getDeviceId();
    String getSimSerial();
}
