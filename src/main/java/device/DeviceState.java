package device;

public interface DeviceState {
    boolean isAvailable();
    double getLevel();
}
