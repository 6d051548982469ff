/*
 * Keeps the latest SignalStrengthInfo from two feeds: whole-signal updates through handleCellInfo
 * and per-cell lists through onCellInfosChanged. It decides per network class which feed may
 * replace the stored value. Each update first passes its level to that feed's NetworkClassGate,
 * and then the isEnabled answers of both gates pick the winner.
 */
package com.tm.t.signal;

import android.telephony.CellInfo;

import com.tm.cell.CellInfoWrapper;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.network.NetworkTypeDetails;
import com.tm.network.NetworkTypes.NetworkClass;
import com.tm.physicalchannel.NetworkClassGate;

import java.util.List;

public class SignalStrengthHolder {
	private NetworkClassGate signalStrengthWatchdog = new NetworkClassGate(true, "SSC");
	private NetworkClassGate cellInfoWatchdog = new NetworkClassGate(false, "CIC");

	private SignalStrengthInfo current;

	public SignalStrengthHolder() {
		// Starting with a placeholder means getCurrent never returns null before the first update.
		current = SignalStrengthInfo.fromCurrent();
	}

	public SignalStrengthInfo getCurrent() {
		return current;
	}

	public void handleCellInfo(SignalStrengthInfo roSignalStrength) {
		notifyWatchdog(roSignalStrength, signalStrengthWatchdog);
		NetworkClass networkClass = roSignalStrength.getNetworkType().getTypeClass();

		// This reduces to the signal-strength gate being enabled, or the cell-info gate being
		// disabled, for the reading's own network class.
		if (signalStrengthWatchdog.isEnabled(networkClass)
				|| (!signalStrengthWatchdog.isEnabled(networkClass) && !cellInfoWatchdog.isEnabled(networkClass))) {
			setCurrent(roSignalStrength);
		}
	}

	public void onCellInfosChanged(List<CellInfo> cellInfos) {
		if (cellInfos == null) {
			return;
		}

		// All cells in one callback share a single timestamp.
		long now = SystemInfo.getCurrentTime();

		for (CellInfo cellInfo : cellInfos) {
			CellInfoWrapper cell = new CellInfoWrapper(now, cellInfo,
					CellInfoWrapper.CellInfoSource.SIGNAL_STRENGTH);

			// Each qualifying cell overwrites current, so the last one in the list wins.
			onCellInfo(cell);
		}
	}

	private void onCellInfo(CellInfoWrapper roCellInfo) {
		if (roCellInfo != null) {
			SignalStrengthInfo signalInfo = roCellInfo.getRoSignalStrength();
			NetworkTypeDetails networkType = NetworkUtils.getCurrentNetworkType();

			if (signalInfo != null) {
				notifyWatchdog(signalInfo, cellInfoWatchdog);

				// Unlike handleCellInfo, this tests the current network class, and it needs the
				// signal-strength gate off and the cell-info gate on.
				if (!signalStrengthWatchdog.isEnabled(networkType.getTypeClass())
						&& cellInfoWatchdog.isEnabled(networkType.getTypeClass())) {
					setCurrent(signalInfo);
				}
			}
		}
	}

	private void setCurrent(SignalStrengthInfo roSignalStrength) {
		current = roSignalStrength;
	}

	private void notifyWatchdog(SignalStrengthInfo roSignalStrength,
			NetworkClassGate signalStrengthWatchdog) {
		if (signalStrengthWatchdog != null) {
			signalStrengthWatchdog.onLevelChanged(roSignalStrength.getSignalLevel());
		}
	}
}
