/*
 * Holds CDMA and EV-DO signal values taken from either a legacy SignalStrength or a
 * CellSignalStrengthCdma; every field stays -1 when the source is null. getSignalLevel picks the
 * CDMA or EV-DO dBm by the stored network type, and any other type yields 99, which isUnavailable
 * treats as no signal.
 */
package com.tm.t.signal;

import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;

import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypeDetails;
import com.tm.network.NetworkTypes.NetworkType2;

import java.util.Collections;

class CdmaSignalStrength extends SignalStrengthInfo {
	private int cdmaDbm = -1;
	private int cdmaEcio = -1;
	private int evdoDbm = -1;
	private int evdoEcio = -1;
	private int evdoSnr = -1;

	private CdmaSignalStrength(NetworkTypeDetails networkType, String description) {
		super(networkType, description);
	}

	CdmaSignalStrength(SignalStrength sig, NetworkTypeDetails networkTypeRO) {
		this(networkTypeRO, (sig != null ? sig.toString() : ""));

		if (sig != null) {
			cdmaDbm = sig.getCdmaDbm();
			cdmaEcio = sig.getCdmaEcio();
			evdoDbm = sig.getEvdoDbm();
			evdoEcio = sig.getEvdoEcio();
			evdoSnr = sig.getEvdoSnr();
		}
	}

	CdmaSignalStrength(CellSignalStrengthCdma cellSigCdma) {
		this(NetworkUtils.getCurrentNetworkType(), (cellSigCdma != null ? cellSigCdma.toString() : ""));

		if (cellSigCdma != null) {
			evdoDbm = cellSigCdma.getEvdoDbm();
			evdoEcio = cellSigCdma.getEvdoEcio();
			evdoSnr = cellSigCdma.getEvdoSnr();
			cdmaDbm = cellSigCdma.getCdmaDbm();
			cdmaEcio = cellSigCdma.getCdmaEcio();
		}
	}

	@Override
	public int getSignalLevel() {
		NetworkType2 type = getNetworkType().getType();

		// RTT and CDMA report the 1x dBm, the three EV-DO revisions report the EV-DO dBm, and
		// anything else falls to 99.
		switch (type) {
		case RTT:
		case CDMA:
			return cdmaDbm;
		case EVDO_0:
		case EVDO_A:
		case EVDO_B:
			return evdoDbm;
		default:
			return 99;
		}
	}

	@Override
	JsonBuilder fillReport() {
		JsonBuilder json = super.fillReport();
		// Both dBm values go out together as one array, CDMA first, under the CDMA tag.
		json.putJoined(SignalTag.CDMA.getTag(), Collections.singletonList(new int[] { cdmaDbm, evdoDbm }));
		json.putInt("cdmaecio", cdmaEcio).putInt("evdocio", evdoEcio).putInt("evdosnr", evdoSnr);

		return json;
	}

	@Override
	public boolean isUnavailable() {
		return getSignalLevel() == 99;
	}
}
