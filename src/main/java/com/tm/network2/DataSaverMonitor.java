/*
 * Keeps the last data-saver state read from the runtime connectivity provider and answers whether
 * data saver is in effect. The constructor starts at UNKNOWN, registers the monitor as a
 * refreshable listener with the monitoring instance, and then reads the state once. Later reads
 * happen only when that listener registry calls refresh. Below SDK level N the state stays UNKNOWN
 * and both boolean queries return false.
 */
package com.tm.network2;

import android.os.Build;

import com.lanberio.runtime.ConnectivityProviderImpl;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.ConnectivityProvider;
import com.evrezo.observer.Refreshable;
import com.tm.monitoring.NetPerformMonitor;

public class DataSaverMonitor implements Refreshable {

    private ConnectivityProviderImpl.DataSaverState dataSaverState;

    public DataSaverMonitor() {
        dataSaverState = ConnectivityProviderImpl.DataSaverState.UNKNOWN;
        registerListener();
        refresh();
    }

    private void registerListener() {
        NetPerformMonitor.getInstance().getMonitoringListeners().addRefreshableListener(this);
    }

    public int getState() {
        return dataSaverState.getValue();
    }

    /**
     * Needs both a metered connection right now and a cached state of ENABLED. The cached state
     * can be stale until the next refresh.
     */
    public boolean isActive() {
        try {
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
                // only available from Android 7.0 onwards
                return RuntimeHub.getConnectivityProvider().isMetered() && dataSaverState == ConnectivityProviderImpl.DataSaverState.ENABLED;
            }
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return false;
    }

    /**
     * Reports only whether the connection is metered; the data-saver state is not checked.
     */
    public boolean isAvailable() {
        try {
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
                final ConnectivityProvider p = RuntimeHub.getConnectivityProvider();
                if (p != null) {
                    return p.isMetered();
                }
            }
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return false;
    }
    
    @Override
    public void refresh() {
        try {
            if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
                final ConnectivityProvider p = RuntimeHub.getConnectivityProvider();
                if (p != null) {
                    // When the provider is null, the previously cached state is kept.
                    dataSaverState = p.getDataSaverState();
                }
            }
        } catch (final Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }
}
