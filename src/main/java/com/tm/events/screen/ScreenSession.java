package com.tm.events.screen;

/**
 * Screen on and off are grouped together for easy logging
 */
public class ScreenSession {
    long startTs;
    long endTs;

    /**
     * Group both timestamps, the earlier one as the start
     * and the later one as the end.
     *
     * @param ts1 first timestamp
     * @param ts2 second timestamp
     */
    ScreenSession(long ts1, long ts2) {
        // Ordering makes durationMs never negative; equal stamps give 0.
        if (ts1 < ts2) {
            startTs = ts1;
            endTs = ts2;
        } else {
            startTs = ts2;
            endTs = ts1;
        }
    }

    /**
     * The duration of the screen on state.
     *
     * @return screen on duration
     */
    long durationMs() {
        return endTs - startTs;
    }
}
