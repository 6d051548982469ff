/*
 * Holds one scanned or configured network for the capability report. Each record has a timestamp
 * and optional BSSID and SSID, plus capabilities from a scan and a configuration from the
 * configured list. toReport renders it as a wai object.
 */
package com.tm.wifi;

import android.net.wifi.WifiConfiguration;

import com.tm.json.JsonBuilder;

class WifiScanEntry {
    private final long timestamp;
    private final String bssid;
    private final String ssid;

    // From scan results
    private String capabilities = "";

    // From configured networks
    private WifiConfiguration wifiConfig = null;

    WifiScanEntry(long timestamp, String bssid, String ssid) {
        this.timestamp = timestamp;
        this.bssid = bssid;
        this.ssid = ssid;
    }

    void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    void setWifiConfig(WifiConfiguration wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    /**
     * Returns an empty object when both identifiers were blanked. Empty strings and unset parts
     * are left out.
     */
    JsonBuilder toReport() {
        if (bssid == null && ssid == null)
            return new JsonBuilder();
        JsonBuilder builder = new JsonBuilder();
        builder.putEncodedLong("t", timestamp);
        if (bssid != null && bssid.length() > 0)
            builder.putString("bssid", bssid);
        if (ssid != null && ssid.length() > 0)
            builder.putString("ssid", ssid);

        if (capabilities != null && capabilities.length() > 0)
            builder.putString("cap", capabilities);

        if (wifiConfig != null && wifiConfig.allowedKeyManagement.size() > 0) {
            // The BitSet string form, such as {1, 2}, becomes 1, 2 under km.
            String keys = wifiConfig.allowedKeyManagement.toString().replace("{", "");
            keys = keys.replace("}", "");
            builder.putString("km", keys);
        }
        return new JsonBuilder().putJsonObject("wai", builder);
    }
}
