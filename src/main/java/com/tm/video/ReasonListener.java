/*
 * Receives the SkipReason reported when a pending step is skipped.
 */
package com.tm.video;

import com.speedtest.sdk.model.TestOutcome.SkipReason;

public interface ReasonListener {
    void onReason(SkipReason reason);
}
