package com.speedtest.sdk.model;

/**
 * Outcome codes of a speed test run: why it was skipped before it started, and why it was cancelled.
 */
public final class TestOutcome {

    private TestOutcome() {
    }

    /**
     * Reason why a test was not run
     */
    public enum SkipReason {
        NONE(0),
        SERVER_NOT_AVAILABLE(1),
        CANNOT_RUN_IN_WIFI(2),
        CANNOT_RUN_IN_MOBILE(3),
        IN_ROAMING(4),
        CANNOT_RUN_ON_MOBILE_NETWORK_CLASS(5),
        CANNOT_RUN_ON_MOBILE_NETWORK_TYPE(6),
        NETWORK_NOT_CONNECTED(7);

        private final int code;

        SkipReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static SkipReason fromCode(int code) {
            for (SkipReason reason : values()) {
                if (reason.code == code) {
                    return reason;
                }
            }
            return NONE;
        }
    }

    /**
     * Reason why a running test was ended early
     */
    public enum CancelReason {
        NONE(0),
        CANCELED_ERROR(1);

        private final int code;

        CancelReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
