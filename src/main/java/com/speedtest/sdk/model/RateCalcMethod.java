package com.speedtest.sdk.model;

/**
 * How the throughput of a download/upload test is computed from its rate buckets:
 * over all buckets, or without the best 10% and the worst 40% (30%) of the test time.
 */
public enum RateCalcMethod {
    AVERAGE(0),
    SKIP_BEST10_WORST40(1),
    SKIP_BEST10_WORST30(2);

    private final int value;

    RateCalcMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RateCalcMethod fromValue(int value) {
        for (RateCalcMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        return AVERAGE;
    }
}
