package com.tm.monitoring.calllog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.ImsReasonInfo;

import androidx.annotation.RequiresApi;

import com.tm.json.JsonBuilder;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.events.ims.ImsCapabilitiesCollector;
import com.tm.monitoring.events.ims.ImsDisconnectCause;
import com.tm.monitoring.events.ims.ImsRegistrationCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Collects the IMS registration, capability and disconnect events of the current call (Android 11 on).
 * The IMS callbacks are registered when a call state changes and released when the call ended.
 */
@RequiresApi(api = Build.VERSION_CODES.R)
public class ImsHandler {

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final ImsRegistrationCallback registrationCallback = new ImsRegistrationCallback();
    private final ImsCapabilitiesCollector capabilitiesCollector = new ImsCapabilitiesCollector();
    private final List<ImsDisconnectCause> disconnectCauses = new ArrayList<>();
    private ImsMmTelManager mmTelManager;

    public synchronized void onReason(long timestamp, ImsReasonInfo reasonInfo, int subscriptionId) {
        ImsDisconnectCause cause = new ImsDisconnectCause(timestamp, reasonInfo, subscriptionId);
        if (!disconnectCauses.contains(cause)) {
            disconnectCauses.add(cause);
        }
    }

    /**
     * A call state changed: listens to the IMS events of the voice subscription, if not done yet.
     */
    @SuppressLint("MissingPermission")
    public synchronized void stop() {
        if (mmTelManager != null) {
            return;
        }
        int subscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
        if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            return;
        }
        try {
            ImsMmTelManager manager = ImsMmTelManager.createForSubscriptionId(subscriptionId);
            manager.registerImsRegistrationCallback(executor, registrationCallback);
            manager.registerMmTelCapabilityCallback(executor, capabilitiesCollector);
            mmTelManager = manager;
        } catch (SecurityException e) {
            // the IMS state needs the precise phone state permission
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    /**
     * Drops the events collected so far.
     */
    public synchronized void flush() {
        registrationCallback.clearEvents();
        capabilitiesCollector.clearStatuses();
        disconnectCauses.clear();
    }

    /**
     * Stops listening to the IMS events.
     */
    public synchronized void release() {
        if (mmTelManager == null) {
            return;
        }
        try {
            mmTelManager.unregisterImsRegistrationCallback(registrationCallback);
            mmTelManager.unregisterMmTelCapabilityCallback(capabilitiesCollector);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        mmTelManager = null;
    }

    /**
     * Writes the events collected during the call.
     */
    public synchronized void fillRecord(JsonBuilder record) {
        record.putArray("reg", new ArrayList<>(registrationCallback.getEvents()))
                .putArray("caps", new ArrayList<>(capabilitiesCollector.getStatuses()))
                .putArray("disc", new ArrayList<>(disconnectCauses));
    }
}
