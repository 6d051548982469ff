/*
 * Static helpers answer connectivity questions for the monitoring code by reading Android
 * connectivity, Wi-Fi, telephony and global settings through RuntimeHub providers. The usability
 * check combines the active network with the session's data-saver flag, device idle mode and the
 * roaming upload policy. SIM and network operator details are packed into CellOperatorInfo
 * objects, and the SIM result is kept in AppPrefs. The current radio technology is resolved to
 * NetworkTypeDetails, with LTE reported as NR when the service state allows it. Several methods
 * catch exceptions and return false or 0 instead of throwing.
 */
package com.tm.location;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.ConnectivityProvider;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.consent.DeviceNetworkState;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.network.NetworkTypeDetails;
import com.tm.network.NetworkTypes;
import com.tm.network2.CellOperatorInfo;
import com.tm.prefs.AppPrefs;
import com.tm.qos.ServiceStateInfo;

public class NetworkUtils {
	/**
	 * Returns the DHCP gateway as a dotted IPv4 string, or an empty string when no DHCP info is
	 * available.
	 */
	public static String getGatewayAddress() {
		StringBuilder gateway = new StringBuilder();

		DhcpInfo dhcpInfo = RuntimeHub.getWifiProvider().getDhcpInfo();
		if (dhcpInfo != null) {
			int address = dhcpInfo.gateway;

			gateway.append(address & 0xFF).append(".");
			address >>= 8;
			gateway.append(address & 0xFF).append(".");
			address >>= 8;
			gateway.append(address & 0xFF).append(".");
			address >>= 8;
			gateway.append(address & 0xFF);
		}

		return gateway.toString();
	}

	public static boolean isNetworkUsable() {
		try {
			NetworkInfo activeNetwork = RuntimeHub.getConnectivityProvider().getActiveNetworkInfo();

			// A data-saver restriction on the session blocks traffic unless the SDK state is
			// explicitly enabled, which overrides it on the next line.
			boolean sdkDisabled = NetPerformMonitor.getSession() != null && NetPerformMonitor.getSession().isDataSaverRestricting();
			if (sdkDisabled && NetPerformMonitor.getInstance().getSdkState().isEnabled()) {
				sdkDisabled = false;
			}

			boolean deviceIdle = DeviceNetworkState.isDeviceIdleMode();

			// Wi-Fi is usable whenever it is unrestricted, even while roaming or idle; any other
			// connected type also needs the roaming policy to allow it and the device not to be in
			// idle mode.
			if (activeNetwork != null && activeNetwork.isConnected()) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && !sdkDisabled) {
					return true;
				}

				return isRoamingDataAllowed() && !sdkDisabled && !deviceIdle;
			}

			return false;
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			return false;
		}
	}

	private static boolean isRoamingDataAllowed() {
		// Non-roaming always passes; when roaming, the configured flag for uploading messages
		// decides.
		return !isRoaming() || NetPerformMonitor.getFlagConfig().isMessageUploadInRoaming();
	}

	public enum RoamingState {
		UNKNOWN(-1), DISABLED(0), ENABLED(1);

		private final int value;

		RoamingState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any value other than 0 or 1, including the -1 default, maps to UNKNOWN.
		 */
		public static RoamingState fromValue(int value) {
			switch (value) {
				case 0:
					return DISABLED;
				case 1:
					return ENABLED;
				default:
					return UNKNOWN;
			}
		}
	}

	public static boolean isWifiConnected() {
		boolean connected = false;
		try {
			NetworkInfo network = RuntimeHub.getConnectivityProvider().getActiveNetworkInfo();
			if (network != null) {
				if (network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected()) {
					connected = true;
				}
			}
		} catch (Exception e) {
			return connected;
		}
		return connected;
	}

	public static boolean isMobileConnected() {
		return isMobileConnection(true);
	}

	/**
	 * With checkConnectedState false this only asks whether the active network is of a mobile
	 * type, even if it is not yet connected.
	 */
	public static boolean isMobileConnection(boolean checkConnectedState) {
		try {
			NetworkInfo networkInfo = RuntimeHub.getConnectivityProvider().getActiveNetworkInfo();
			if (networkInfo == null) {
				return false;
			}
			if (checkConnectedState && !networkInfo.isConnected()) {
				return false;
			}
			int type = networkInfo.getType();
			return type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN
					|| type == ConnectivityManager.TYPE_MOBILE_HIPRI || type == ConnectivityManager.TYPE_MOBILE_MMS
					|| type == ConnectivityManager.TYPE_MOBILE_SUPL;

		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isConnected() {
		try {
			NetworkInfo activeNetwork = RuntimeHub.getConnectivityProvider().getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnected();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			return false;
		}
	}

	public static int getPreferredNetworkMode() {
		// Returns -1 when the setting is absent.
		return Settings.Global.getInt(NetPerformMonitor.getContext().getContentResolver(),
				"preferred_network_mode", -1);
	}

	public static RoamingState getDataRoamingState() {
		return RoamingState.fromValue(Settings.Global.getInt(NetPerformMonitor.getContext().getContentResolver(),
				Settings.Global.DATA_ROAMING, RoamingState.UNKNOWN.getValue()));
	}

	/**
	 * Returns the raw setting value rather than a boolean, or -1 when the setting is absent.
	 */
	public static int isAirplaneModeOn() {
		return Settings.Global.getInt(NetPerformMonitor.getContext().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, -1);
	}

	public static CellOperatorInfo getSimCellInfo() {
		return resolveSimInfo(RuntimeHub.getNetworkProvider());
	}

	/**
	 * A fresh SIM reading is built; if it is invalid, the operator from the current service state
	 * is used instead. Whenever the result differs from the value stored in AppPrefs it is saved,
	 * so the returned object always equals the fresh result and the store only changes on a real
	 * difference.
	 */
	public static CellOperatorInfo resolveSimInfo(TelephonyProvider telephonyProvider) {
		CellOperatorInfo cachedSimOpInfo = AppPrefs.getSimOperatorInfo();
		CellOperatorInfo simOpInfo = buildSimInfo(telephonyProvider);

		if (!simOpInfo.isValid()) {
			simOpInfo = createSimInfoFromCell();
		}
		if (!cachedSimOpInfo.equals(simOpInfo)) {
			AppPrefs.setSimOperatorInfo(simOpInfo);
			cachedSimOpInfo = simOpInfo;
		}
		return cachedSimOpInfo;
	}

	private static CellOperatorInfo buildSimInfo(TelephonyProvider telephonyProvider) {
		CellOperatorInfo simOpInfo = new CellOperatorInfo(CellOperatorInfo.OperatorSource.SIM);
		if (telephonyProvider != null) {
			simOpInfo.setOperatorCode(telephonyProvider.getSimOperator()).setOperatorName(telephonyProvider.getSimOperatorName())
					.setCountryCode(telephonyProvider.getDeviceId());
		}
		return simOpInfo;
	}

	private static CellOperatorInfo createSimInfoFromCell() {
		CellOperatorInfo simOpInfo = new CellOperatorInfo(CellOperatorInfo.OperatorSource.SIM);
		ServiceStateInfo serviceState = NetPerformMonitor.getInstance().getServiceState();
		if (serviceState != null) {
			simOpInfo.setOperatorCode(serviceState.getOperatorNumeric()).setOperatorName(serviceState.getOperatorName());
		}
		return simOpInfo;
	}

	public static CellOperatorInfo getNetworkCellInfo() {
		return buildNetworkInfo(RuntimeHub.getNetworkProvider());
	}

	public static CellOperatorInfo buildNetworkInfo(TelephonyProvider telephonyProvider) {
		CellOperatorInfo networkOpInfo = new CellOperatorInfo(CellOperatorInfo.OperatorSource.NETWORK);
		if (telephonyProvider != null) {
			networkOpInfo.setOperatorCode(telephonyProvider.getNetworkOperator()).setOperatorName(telephonyProvider.getNetworkOperatorName())
					.setCountryCode(telephonyProvider.getSimCountryIso());
		}
		return networkOpInfo;
	}

	/**
	 * Returns null below API level 23 or when there is no active network.
	 */
	public static NetworkCapabilities getActiveNetworkCapabilities() {
		if (RuntimeHub.getSdkVersion() < Build.VERSION_CODES.M) {
			return null;
		}

		ConnectivityProvider cm = RuntimeHub.getConnectivityProvider();
		final Network nw = RuntimeHub.getConnectivityProvider().getActiveNetwork();
		if (nw != null) {
			return cm.getNetworkCapabilities(nw);
		}

		return null;
	}

	public static boolean isRoaming() {
		return checkRoaming(RuntimeHub.getNetworkProvider());
	}

	public static boolean checkRoaming(TelephonyProvider telephonyProvider) {
		return NetPerformMonitor.getInstance().getRoamingDetector().isRoaming(telephonyProvider);
	}

	public static int getBearerType() {
		// From API level 26 the answer is 1 or 0 from the telephony data-enabled flag; older
		// levels return whatever state value the connectivity provider reports.
		if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.O) {
			return RuntimeHub.getNetworkProvider().isDataEnabled() ? 1 : 0;
		} else {
			return RuntimeHub.getConnectivityProvider().getMobileDataEnabledState();
		}
	}

	public static int getNetworkType() {
		return RuntimeHub.getNetworkProvider().getDataNetworkType();
	}

	/**
	 * Returns the subtype only for an active TYPE_MOBILE network, and 0 otherwise or on error.
	 */
	public static int getMobileSubtype() {
		try {
			NetworkInfo net = RuntimeHub.getConnectivityProvider().getActiveNetworkInfo();
			if (net != null && net.getType() == ConnectivityManager.TYPE_MOBILE) {
				return net.getSubtype();
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return 0;
	}

	/**
	 * The data network type is tried first and the active network's mobile subtype is the fallback
	 * when it is 0.
	 */
	public static NetworkTypeDetails getCurrentNetworkType() {
		int netType = 0;

		try {
			netType = getNetworkType();
			if (netType == 0) {
				netType = getMobileSubtype();
			}

			ServiceStateInfo.NrState nrState = RuntimeHub.getNetworkProvider().getServiceState().getNetworkType();

			// in case the network type matches LTE or LTE+ and all conditions for 5G are fulfilled
			// we are calling it 5G
			if ((netType == NetworkTypes.NetworkType2.LTE.getCode() || netType == NetworkTypes.NetworkType2.LTE_CA.getCode())
					&& (nrState == ServiceStateInfo.NrState.CONNECTED || nrState == ServiceStateInfo.NrState.NOT_RESTRICTED)) {
				return NetworkTypes.getInfo(NetworkTypes.NetworkType2.NR.getCode()).withTypeIntRaw(netType);
			}

		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}

		return NetworkTypes.getInfo(netType);
	}
}
