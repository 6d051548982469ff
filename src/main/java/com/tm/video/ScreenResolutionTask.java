package com.tm.video;

import android.os.Handler;

import com.sdk.api.task.ScheduledTask;
import com.sdk.api.task.TaskResult.FailureReason;
import com.tm.location.NetworkUtils;
import com.tm.speedtest.SpeedTestController;

public class ScreenResolutionTask extends ScheduledTask implements Handler.Callback {
    private SpeedTestController reporter;
    private int pendingPrimaryId;
    private int pendingSecondaryId;
    private int pendingTertiaryId;
    private boolean initialized;
    private ReasonListener listener;

    @Override
    protected void notifyReason(FailureReason _reason) {
        if (listener != null) {
            listener.onReason(_reason);
        }
    }

    @Override
    protected void runPending() {
        super.runPending();
        if (pendingPrimaryId >= 0) {
            if (NetworkUtils.isConnected()) {
                reporter.runStep(pendingPrimaryId);
            } else {
                notifyReason(FailureReason.NETWORK_NOT_CONNECTED);
            }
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
