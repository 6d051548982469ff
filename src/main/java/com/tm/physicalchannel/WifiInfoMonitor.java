/*
 * Turns Wi-Fi events into callbacks on one weakly held Listener, each posted through
 * TaskExecutor's dispatcher. Network-info and signal-strength events both read a fresh connection
 * snapshot from wifiInfoSource and report it as link info. A link-speed callback is added when the
 * speed differs from the speed seen at the previous snapshot. Non-empty scan results are forwarded
 * as they arrive, and Wi-Fi state changes are ignored.
 */
package com.tm.physicalchannel;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import com.tm.concurrent.TaskExecutor;
import com.evrezo.observer.NetworkEventListener;
import com.lanberio.runtime.provider.WifiProvider;
import com.tm.wifi.NetworkSnapshot;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 
 *         WiFiMonitor informs upper layers about the status of the Wifi Network in the current environment
 *         Used by implementing the interface Listener
 */
public class WifiInfoMonitor implements NetworkEventListener {

    public interface Listener {

        // listener for scan result
        void onScanResultsAvailable(final List<ScanResult> scanResults);

        // listener for the current connection info
        void onLinkInfo(final NetworkSnapshot connectionInfo);

        // listener for changes in the Link speed
        void onLinkSpeedChanged(final NetworkSnapshot connectionInfo);
    }

    WifiProvider wifiInfoSource;

    /**
     * Held weakly so this monitor does not keep the listener alive; once it is collected, posted
     * callbacks do nothing.
     */
    private WeakReference<Listener> listener;

    @Override
    public void onNetworkInfoChanged(NetworkInfo networkInfo) {
        notifyLinkInfo();
    }

    @Override
    public void onSignalStrengthChanged(int rssi) {
        notifyLinkInfo();
    }

    @Override
    public void onWifiStateChanged(int wifiNetworkState) {
    }

    @Override
    public void onScanResultsAvailable(final List<ScanResult> scanResults) {
        // Null or empty scan results are not forwarded.
        if (scanResults != null && !scanResults.isEmpty()) {
            TaskExecutor.getDispatcher().post(() -> {
                // The reference is checked when the posted task runs, not when it is posted.
                if (listener != null && listener.get() != null) {
                    listener.get().onScanResultsAvailable(scanResults);
                }
            });
        }
    }

    /**
     * Static, so the last speed is shared by every instance; -1 makes the first snapshot count as
     * a speed change unless its speed is also -1.
     */
    private static int lastLinkSpeed = -1;

    private void notifyLinkInfo() {
        // Without a provider, events produce no callbacks and lastLinkSpeed is not updated.
        if (wifiInfoSource == null) {
            return;
        }

        final NetworkSnapshot networkSnapshot = wifiInfoSource.getConnectionInfo();

        if (networkSnapshot != null) {
            // check link speed
            int currentLinkSpeed = networkSnapshot.getLinkSpeed();
            // The old speed is passed by value before lastLinkSpeed is overwritten, so the posted
            // comparison uses it: 54 then 72 triggers onLinkSpeedChanged, while 72 then 72 does
            // not.
            dispatchLinkInfo(listener, networkSnapshot, lastLinkSpeed);
            lastLinkSpeed = currentLinkSpeed;
        }
    }

    private void dispatchLinkInfo(final WeakReference<Listener> object, final NetworkSnapshot connectionInfo, final int lastSpeed) {
        TaskExecutor.getDispatcher().post(() -> {

            Listener target = object != null ? object.get() : null;
            if (target != null) {
                target.onLinkInfo(connectionInfo);
                // Link info is sent first on every snapshot; the speed callback follows only on a
                // change.
                if (connectionInfo.getLinkSpeed() != lastSpeed) {
                    target.onLinkSpeedChanged(connectionInfo);
                }
            }

        });
    }
}
