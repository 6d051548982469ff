/*
 * Holds a WCDMA cell's ASU level and dBm from either a legacy SignalStrength or a
 * CellSignalStrengthWcdma, with a dBm of 99 meaning unavailable. The legacy path derives dBm from
 * the GSM-style ASU getter, using the same code as the GSM class.
 */
package com.tm.t.signal;

import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypeDetails;
import com.tm.physicalchannel.SignalStrengthParser;

class WcdmaSignalStrength extends SignalStrengthInfo {
	private int asuLevel = 99;
	private int dbm = 99;

	private WcdmaSignalStrength(NetworkTypeDetails networkType, String description) {
		super(networkType, description);
	}

	WcdmaSignalStrength(SignalStrength sig, NetworkTypeDetails networkTypeRO) {
		this(networkTypeRO, (sig != null ? sig.toString() : ""));

		if (sig != null) {
			this.asuLevel = sig.getGsmSignalStrength();
			this.dbm = computeDbm(sig);
		}
	}

	WcdmaSignalStrength(CellSignalStrengthWcdma cellSigWcdma) {
		this(NetworkUtils.getCurrentNetworkType(), cellSigWcdma != null ? cellSigWcdma.toString() : "");
		if (cellSigWcdma != null) {
			this.asuLevel = cellSigWcdma.getAsuLevel();
			this.dbm = cellSigWcdma.getDbm();
		}
	}

	@Override
	JsonBuilder fillReport() {
		JsonBuilder json = super.fillReport();
		// Only the ASU level is reported, under the same key the GSM class uses, and dBm is not
		// written.
		json.putInt(SignalTag.WCDMA.getTag(), asuLevel);
		return json;
	}

	private int computeDbm(SignalStrength sig) {
		int dbmValue = 99;
		// ASU 20 gives -113 + 40 = -73. ASU 99 or -1 keeps 99, which, like any result outside
		// -113..-1 with both ends excluded, falls back to parsing the description.
		if (sig.getGsmSignalStrength() != -1 && sig.getGsmSignalStrength() != 99) {
			dbmValue = -113 + 2 * sig.getGsmSignalStrength();
		}

		if (dbmValue >= -1 || dbmValue <= -113) {
			dbmValue = SignalStrengthParser.parseInRange(sig.toString(), -40, -113);
		}

		return dbmValue;
	}

	@Override
	public int getSignalLevel() {
		return dbm;
	}

	@Override
	public boolean isUnavailable() {
		return dbm == 99;
	}
}
