package com.tm.net.probe;

import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.tm.wifi.NetworkSnapshot;

public class NetworkInfo2 {

	private int networkType = -1;
	private int networkSubtype = -1;
	private String networkName = "";

	/**
	 * Returns the type of network connection.
	 *
	 * @return -1 = not set, 0 = mobile network, 1 = WIFI network
	 */
	public int getNetworkType() {
		return networkType;
	}

	/**
	 * Returns the subtype of the mobile network.
	 *
	 * @return Subtype of the mobile network, -1 on WIFI
	 */
	public int getNetworkSubtype() {
		return networkSubtype;
	}

	/**
	 * Returns the name of current connected network.
	 *
	 * @return Name of network, e.g. the SSID on WIFI
	 */
	public String getNetworkName() {
		return networkName;
	}

	/**
	 * On WIFI the subtype stays -1. The SSID is stored only when the flag config allows it,
	 * otherwise the name is empty.
	 */
	public static NetworkInfo2 create(boolean wifi) {
		NetworkInfo2 info = new NetworkInfo2();
		info.networkType = wifi ? 1 : 0;
		if (wifi) {
			if (NetPerformMonitor.getFlagConfig().isWifiSsidStore()) {
				info.networkName = getCurrentSsid();
			} else {
				info.networkName = "";
			}
		} else {
			info.networkSubtype = NetworkUtils.getCurrentNetworkType().getTypeInt();
			info.networkName = NetworkUtils.getNetworkCellInfo().getOperatorName();
		}
		return info;
	}

	/**
	 * Returns an empty string, never null, when there is no connection info or no SSID.
	 */
	private static String getCurrentSsid() {

		NetworkSnapshot currentSnapshot = RuntimeHub.getWifiProvider().getConnectionInfo();

		String ssid = currentSnapshot != null ? currentSnapshot.getSsid() : null;
		return ssid == null ? "" : ssid;
	}
}
