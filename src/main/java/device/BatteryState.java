package device;

public interface BatteryState {
    boolean isBatteryPresent();
    double getBatteryLevel();
}
