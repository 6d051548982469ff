package com.tm.monitoring.battery;

/**
 * Power related states recorded with the battery trace.
 */
public final class BatteryStates {

    private BatteryStates() {
    }

    public enum DozeMode {
        UNKNOWN(-1), OFF(0), ON(1);

        private final int value;

        DozeMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DozeMode fromValue(int value) {
            for (DozeMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    public enum PowerSaveMode {
        UNKNOWN(-1), OFF(0), ON(1);

        private final int value;

        PowerSaveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PowerSaveMode fromValue(int value) {
            for (PowerSaveMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    public enum BatteryOptimization {
        UNKNOWN(-1), OPTIMIZED(0), IGNORED(1);

        private final int value;

        BatteryOptimization(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static BatteryOptimization fromValue(int value) {
            for (BatteryOptimization optimization : values()) {
                if (optimization.value == value) {
                    return optimization;
                }
            }
            return UNKNOWN;
        }
    }
}
