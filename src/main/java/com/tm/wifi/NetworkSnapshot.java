package com.tm.wifi;

import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.lanberio.runtime.RuntimeHub;

/**
 * The state of the current Wi-Fi connection, read once from a {@link WifiInfo}.
 */
public class NetworkSnapshot {
	private final String bssid;
	private final String ssid;
	private final String macAddress;
	private final int rssi;
	private final int linkSpeed;
	private int maxRxSpeed = -1;
	private int maxTxSpeed = -1;
	private int wifiStandard = 0;
	private int subscriptionId = -1;
	private int currentSecurityType = -1;

	@SuppressLint({"NewApi", "HardwareIds"})
	public NetworkSnapshot(WifiInfo wifiInfo) {
		bssid = wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "";
		ssid = wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "";
		macAddress = wifiInfo.getMacAddress() != null ? wifiInfo.getMacAddress() : "";
		rssi = wifiInfo.getRssi();
		linkSpeed = wifiInfo.getLinkSpeed();
		int sdk = RuntimeHub.getSdkVersion();
		if (sdk >= Build.VERSION_CODES.R) {
			maxRxSpeed = wifiInfo.getMaxSupportedRxLinkSpeedMbps();
			maxTxSpeed = wifiInfo.getMaxSupportedTxLinkSpeedMbps();
			wifiStandard = wifiInfo.getWifiStandard();
		}
		if (sdk >= Build.VERSION_CODES.S) {
			currentSecurityType = wifiInfo.getCurrentSecurityType();
		}
		if (sdk >= Build.VERSION_CODES.TIRAMISU) {
			subscriptionId = wifiInfo.getSubscriptionId();
		}
	}

	public String getBssid() {
		return bssid;
	}

	public String getSsid() {
		return ssid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getRssi() {
		return rssi;
	}

	public int getLinkSpeed() {
		return linkSpeed;
	}

	public int getMaxRxSpeed() {
		return maxRxSpeed;
	}

	public int getMaxTxSpeed() {
		return maxTxSpeed;
	}

	public int getWifiStandard() {
		return wifiStandard;
	}

	public int getSubscriptionId() {
		return subscriptionId;
	}

	public int getCurrentSecurityType() {
		return currentSecurityType;
	}
}
