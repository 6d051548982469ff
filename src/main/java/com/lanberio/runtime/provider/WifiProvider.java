package com.lanberio.runtime.provider;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.tm.wifi.NetworkSnapshot;

import java.util.List;

/**
 * Interface for Wi-Fi state and operations.
 * Abstracts WifiManager.
 */
public interface WifiProvider {
    /**
     * @return the current connection, or null without one
     */
    NetworkSnapshot getConnectionInfo();

    DhcpInfo getDhcpInfo();

    List<ScanResult> getScanResults();

    /**
     * @return one of the WifiManager.WIFI_STATE_* values
     */
    int getWifiState();

    List<WifiConfiguration> getConfiguredNetworks();

    /**
     * @return true while the Wi-Fi hotspot (access point) is enabled
     */
    boolean isWifiApEnabled();

    /**
     * @return true while Wi-Fi is enabled as a client, so its interface is not used for tethering
     */
    boolean isWifiEnabled();
}
