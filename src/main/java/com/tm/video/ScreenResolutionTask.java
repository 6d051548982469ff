/*
 * Runs pending controller steps, one per handler message. Each message runs at most one step,
 * checking the primary id first, then the tertiary, then the secondary, and resets that id to -1.
 * A primary step runs only while the network is connected; otherwise the listener is told
 * NETWORK_NOT_CONNECTED. When nothing is pending, the first such message cancels the controller
 * and later ones do nothing. ScreenResolution maps resolution classes to codes from -1 to 5.
 */
package com.tm.video;

import android.os.Handler;
import android.os.Message;

import com.speedtest.sdk.model.TestOutcome.SkipReason;
import com.tm.location.NetworkUtils;
import com.tm.speedtest.SpeedTestController;

public class ScreenResolutionTask implements Handler.Callback {
    private SpeedTestController reporter;
    private int pendingPrimaryId;
    private int pendingSecondaryId;
    private int pendingTertiaryId;
    private boolean initialized;
    private ReasonListener listener;

    protected void notifyReason(SkipReason _reason) {
        if (listener != null) {
            listener.onReason(_reason);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        runPending();
        // Returning true tells Handler the message has been handled.
        return true;
    }

    protected void runPending() {
        if (pendingPrimaryId >= 0) {
            if (NetworkUtils.isConnected()) {
                reporter.runStep(pendingPrimaryId);
            } else {
                notifyReason(SkipReason.NETWORK_NOT_CONNECTED);
            }
            // Reset even when the step was skipped, so the next message moves on to the other ids.
            pendingPrimaryId = -1;
        } else if (pendingTertiaryId >= 0) {
            reporter.runStep(pendingTertiaryId);
            pendingTertiaryId = -1;
        } else if (pendingSecondaryId > 0) {
            reporter.runStep(pendingSecondaryId);
            pendingSecondaryId = -1;
        } else {
            if (!initialized) {
                reporter.cancel();
            }
            initialized = true;
        }
    }

    public enum ScreenResolution {
        UNKNOWN(-1),
        LD(0),
        SD(1),
        HD(2),
        HD_2K(3),
        QHD(4),
        UHD_4K(5);

        private final int value;

        ScreenResolution(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
