/*
 * Holds a TD-SCDMA reading's ASU level, dBm, RSCP and level. The legacy SignalStrength path fills
 * only the ASU value, so dbm stays 99 and the reading reports unavailable. The
 * CellSignalStrengthTdscdma path fills all four values.
 */
package com.tm.t.signal;

import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.SignalStrength;

import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypeDetails;

public class TdscdmaSignalStrength extends SignalStrengthInfo {
	private int asuLevel = 99;
	private int dbm = 99;
	/**
	 * rscp and level default to 0 and are set only from a per-cell source.
	 */
	private int rscp;
	private int level;

	private TdscdmaSignalStrength(NetworkTypeDetails networkType, String description) {
		super(networkType, description);
	}

	TdscdmaSignalStrength(SignalStrength sig, NetworkTypeDetails networkTypeRO) {
		this(networkTypeRO, (sig != null ? sig.toString() : ""));

		if (sig != null) {
			this.asuLevel = sig.getGsmSignalStrength();
		}
	}

    TdscdmaSignalStrength(CellSignalStrengthTdscdma cellSigTdscdma) {
        this(NetworkUtils.getCurrentNetworkType(), cellSigTdscdma != null ? cellSigTdscdma.toString() : "");
        if (cellSigTdscdma != null) {
            this.asuLevel = cellSigTdscdma.getAsuLevel();
            this.dbm = cellSigTdscdma.getDbm();
            this.rscp = cellSigTdscdma.getRscp();
			this.level = cellSigTdscdma.getLevel();
        }
    }

	@Override
	JsonBuilder fillReport() {
		JsonBuilder json = super.fillReport();
		// The full description goes under the TD-SCDMA tag, followed by the numeric fields; the
		// RSCP key is written as rcsp.
		json.putString(SignalTag.TDSCDMA.getTag(), toString());
		json.putInt("asu", asuLevel)
				.putInt("dbm", dbm)
				.putInt("rcsp", rscp)
				.putInt("level", level);
		return json;
	}

	@Override
	public boolean isUnavailable() {
		return dbm == 99;
	}

	@Override
	public int getSignalLevel() {
		return dbm;
	}
}
