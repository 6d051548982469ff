/*
 * Sends one heartbeat upload of a chosen type and writes the outcome back into the shared
 * container. Each instance builds its UploadParams once, with an empty body and no common header.
 * Each send method sets the message type and the container's log string as header, then starts the
 * upload. A successful upload stamps and persists the container. A response without configId while
 * in ACTIVE_MODE, or a config id equal to the deactivate code, switches the heartbeat off.
 */
package com.tm.heartbeat;

import com.tm.location.SystemInfo;
import com.tm.message.UploadClient;
import com.tm.message.UploadListener;
import com.tm.message.UploadParams;
import com.tm.message.UploadStatus;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.v.remote.RemoteTaskId;
import com.tm.consent.Logger;

import java.util.List;

public class HeartBeatTransmitter implements UploadListener {

    private HeartBeatContainer container;
    private UploadParams request;

    HeartBeatTransmitter(HeartBeatContainer container){
        this.container = container;
        request = new UploadParams(this).debug().setAppendCommonHeader(false).setMessageBody("");
    }

    void sendHeartBeat(){
        Logger.log("RO.HeartBeat", "send heartbeat");
        request.setMessageType(UploadParams.MessageType.HEART_BEAT_ACTIVE)
                .setCustomHeader(container.toLogString());
        UploadClient.startUpload(request);
    }

    void sendInitialHeartBeat(){
        Logger.log("RO.HeartBeat", "send initial heartbeat");
        request.setMessageType(UploadParams.MessageType.HEART_BEAT_ON)
                .setCustomHeader(container.toLogString());
        UploadClient.startUpload(request);
    }

    void sendDeactivationHeartBeat(){
        Logger.log("RO.HeartBeat", "send deactivation heartbeat");
        request.setMessageType(UploadParams.MessageType.HEART_BEAT_OFF)
                .setCustomHeader(container.toLogString());
        UploadClient.startUpload(request);
    }

    @Override
    public void onUploadStarted(UploadStatus uploadStatus) {

    }

    @Override
    public void onRemoteTasksReceived(List<RemoteTaskId> list) {

    }

    @Override
    public void onUploadSucceeded(UploadStatus uploadStatus) {
        // The time of success, not of sending, becomes the reference the monitor compares against
        // HEART_BEAT_PERIOD.
        container.lastTransmissionTs = SystemInfo.getCurrentTime();
        if (uploadStatus.hasResponse()) {
            container.lastTransmissionResponse = uploadStatus.getResponse().toString();
        }
        HeartBeatPrefs.saveContainer(container);
        // Only the passive ACTIVE_MODE is switched off by a missing configId; strict mode
        // continues. Saving code 0 is what deactivate() later reads as remote deactivation.
        if (uploadStatus.hasResponse() && !uploadStatus.getResponse().has("configId")) {
            if (container.state == HeartBeatMonitor.HeartBeatState.ACTIVE_MODE) {
                HeartBeatMonitor.applyActivation(false, 0);
                NetPerformMonitor.getLifecycleHandler().deactivate();
            }
        }
    }

    /**
     * Nothing is recorded on failure, so lastTransmissionTs stays old and the next daily alarm
     * tries again.
     */
    @Override
    public void onUploadFailed(UploadStatus uploadStatus) {

    }

    @Override
    public void onConfigUpdated(long configId) {
        Logger.log("RO.HeartBeat", "HeartBeat: onConfigResponse - " + configId);
        // A config id equal to CODE_DEACTIVATE is saved as the activation code, which makes
        // deactivate() treat it as an intentional stop.
        if (HeartBeatMonitor.isDeactivateCode(configId)) {
            HeartBeatMonitor.applyActivation(false, configId);
            NetPerformMonitor.getLifecycleHandler().deactivate();
        }
    }
}
