package com.tm.consent;

import com.tm.json.JsonBuilder;

/**
 * Appends the state of the device that decides whether the SDK can reach the network: the DNS
 * servers in use and the idle, power save and battery optimization states.
 */
public class SystemInfoReporter {

    /**
     * @param sb the report the "sysInfo" section is appended to
     */
    public static void appendTo(StringBuilder sb) {
        sb.append("sysInfo{");
        sb.append("v{1}");
        DnsServers.appendDnsInfo(sb);
        sb.append(new JsonBuilder()
                .putBoolean("idle", DeviceNetworkState.isDeviceIdleMode())
                .putBoolean("lightIdle", DeviceNetworkState.isDataSaverEnabled())
                .putBoolean("powerSave", DeviceNetworkState.isNetworkAvailableApi21())
                .putBoolean("batOptIgnored", DeviceNetworkState.isNetworkRestricted())
                .putBoolean("interactive", DeviceNetworkState.isNetworkAvailable())
                .toString());
        sb.append("}");
    }
}
