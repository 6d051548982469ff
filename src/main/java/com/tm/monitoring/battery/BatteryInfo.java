package com.tm.monitoring.battery;

/**
 * The battery and power state of the device at one point in time.
 */
public class BatteryInfo {

    private final long timestamp;
    private final int level;
    private final int status;
    private final int voltage;
    private final int temperature;
    private final int displayState;
    private final int plugged;
    private final BatteryStates.DozeMode dozeMode;
    private final BatteryStates.PowerSaveMode powerSaveMode;
    private final BatteryStates.BatteryOptimization batteryOptimization;

    public BatteryInfo(long timestamp, int level, int status, int voltage, int temperature, int displayState,
                       BatteryStates.DozeMode dozeMode, BatteryStates.PowerSaveMode powerSaveMode,
                       BatteryStates.BatteryOptimization batteryOptimization) {
        this(timestamp, level, status, voltage, temperature, displayState, -1, dozeMode, powerSaveMode,
                batteryOptimization);
    }

    public BatteryInfo(long timestamp, int level, int status, int voltage, int temperature, int displayState,
                       int plugged, BatteryStates.DozeMode dozeMode, BatteryStates.PowerSaveMode powerSaveMode,
                       BatteryStates.BatteryOptimization batteryOptimization) {
        this.timestamp = timestamp;
        this.level = level;
        this.status = status;
        this.voltage = voltage;
        this.temperature = temperature;
        this.displayState = displayState;
        this.plugged = plugged;
        this.dozeMode = dozeMode;
        this.powerSaveMode = powerSaveMode;
        this.batteryOptimization = batteryOptimization;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the battery level in percent, or -1 if unknown
     */
    public int getLevel() {
        return level;
    }

    /**
     * @return the {@link android.os.BatteryManager} status
     */
    public int getStatus() {
        return status;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getDisplayState() {
        return displayState;
    }

    /**
     * @return the {@link android.os.BatteryManager} plug type, 0 when on battery
     */
    public int getPlugged() {
        return plugged;
    }

    public BatteryStates.DozeMode getDozeMode() {
        return dozeMode;
    }

    public BatteryStates.PowerSaveMode getPowerSaveMode() {
        return powerSaveMode;
    }

    public BatteryStates.BatteryOptimization getBatteryOptimization() {
        return batteryOptimization;
    }

    /**
     * @return the state as a report section
     */
    public String summarize() {
        return "bat{" + level + "|" + status + "|" + plugged + "|" + temperature + "|" + voltage + "|"
                + dozeMode.getValue() + "|" + powerSaveMode.getValue() + "|" + batteryOptimization.getValue() + "}";
    }
}
