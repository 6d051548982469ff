package com.tm.qos;

/**
 * Represents the amount of seconds were the device was in the states
 * "in service", "emergency only", "out of service" or "powered off"
 *
 */
public class DailyStats {

    /**
     * Whole seconds per state. QosTracker fills them from its millisecond counters divided by 1000
     * and cast to int.
     */
    private int inServiceSeconds;
    private int emergencyOnlySeconds;
    private int outOfServiceSeconds;
    private int powerOffSeconds;

    /**
     * All four states start at zero.
     */
    public DailyStats() {
        this(0, 0, 0, 0);
    }

    public DailyStats(int inService, int emergencyOnly, int outOfService, int powerOff) {
        inServiceSeconds = inService;
        emergencyOnlySeconds = emergencyOnly;
        outOfServiceSeconds = outOfService;
        powerOffSeconds = powerOff;
    }

    public int getInServiceSeconds() {
        return inServiceSeconds;
    }

    public int getEmergencyOnlySeconds() {
        return emergencyOnlySeconds;
    }

    public int getOutOfServiceSeconds() {
        return outOfServiceSeconds;
    }

    public int getPowerOffSeconds() {
        return powerOffSeconds;
    }

    @Override
    public String toString() {
        // Fields appear in the order in service, emergency only, out of service, power off.
        return "FS=" + inServiceSeconds + "s; LS=" + emergencyOnlySeconds + "s; NS="
                + outOfServiceSeconds + "s; PowerOff=" + powerOffSeconds + "s";
    }
}
