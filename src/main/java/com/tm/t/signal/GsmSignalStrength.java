/*
 * Holds a GSM cell's ASU level, dBm and, where available, timing advance, built from either a
 * legacy SignalStrength or a CellSignalStrengthGsm. The legacy path derives dBm from the ASU
 * value, while the per-cell path reads dBm directly and also takes timing advance. A dBm of 99
 * marks the reading as unavailable.
 */
package com.tm.t.signal;

import android.os.Build.VERSION_CODES;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;

import com.lanberio.runtime.RuntimeHub;
import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypeDetails;
import com.tm.physicalchannel.SignalStrengthParser;

class GsmSignalStrength extends SignalStrengthInfo {
    private int asuLevel = 99;
    private int dbm = 99;
    private int timingAdvance = -1;

    private GsmSignalStrength(NetworkTypeDetails networkType, String description) {
        super(networkType, description);
    }

    GsmSignalStrength(CellSignalStrengthGsm cellSigGsm) {
        this(NetworkUtils.getCurrentNetworkType(), cellSigGsm != null ? cellSigGsm.toString() : "");
        if (cellSigGsm != null) {
            this.asuLevel = cellSigGsm.getAsuLevel();
            this.dbm = cellSigGsm.getDbm();
            applyTimingAdvance(cellSigGsm);
        }
    }

    GsmSignalStrength(SignalStrength sig, NetworkTypeDetails networkTypeRO) {
        this(networkTypeRO, (sig != null) ? sig.toString() : "");
        if (sig != null) {
            this.asuLevel = sig.getGsmSignalStrength();
            this.dbm = computeDbm(sig);
        }
    }

    private void applyTimingAdvance(CellSignalStrengthGsm cellSigGsm) {
        // getTimingAdvance exists only from API 26, so older devices keep -1 and fillReport leaves
        // out the ta key.
        if (RuntimeHub.getSdkVersion() >= VERSION_CODES.O) {
            this.timingAdvance = cellSigGsm.getTimingAdvance();
        }
    }

    @Override
    JsonBuilder fillReport() {
        JsonBuilder json = super.fillReport();
        json.putInt(SignalTag.GSM.getTag(), asuLevel);
        if (timingAdvance > -1) {
            json.putInt("ta", timingAdvance);
        }
        return json;
    }

    private int computeDbm(SignalStrength sig) {
        int dbmValue = 99;
        // ASU 99 and -1 mean unknown and leave 99; otherwise dBm is -113 plus twice the ASU, so
        // ASU 10 gives -93.
        if (sig.getGsmSignalStrength() != -1 && sig.getGsmSignalStrength() != 99) {
            dbmValue = -113 + 2 * sig.getGsmSignalStrength();
        }

        // Results outside -113..-1 (both ends excluded), including the 99 default, fall back to
        // parsing the description with the arguments -40 and -113; ASU 0 gives -113 and is parsed
        // too.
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
