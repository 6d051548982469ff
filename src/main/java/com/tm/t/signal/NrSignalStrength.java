package com.tm.t.signal;

import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;

import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypeDetails;
import com.tm.physicalchannel.SignalStrengthParser;

class NrSignalStrength extends SignalStrengthInfo {
    private int ssRsrp = 99;
    private int ssRsrq = 99;
    private int ssSinr = 99;
    private int csiRsrp = 99;
    private int csiRsrq = 99;
    private int csiSinr = 99;

    private NrSignalStrength(NetworkTypeDetails networkType, String description) {
        super(networkType, description);
    }

    NrSignalStrength(SignalStrength sig, NetworkTypeDetails networkTypeRO) {
        this(networkTypeRO, (sig != null) ? sig.toString() : "");
        if (sig != null) {
            // without per-technology values the anchor cell's RSRP is the best estimate
            this.ssRsrp = SignalStrengthParser.getGsmSignal(sig);
        }
    }

    NrSignalStrength(CellSignalStrengthNr cellSigNr) {
        this(NetworkUtils.getCurrentNetworkType(), cellSigNr != null ? cellSigNr.toString() : "");
        if (cellSigNr != null) {
            this.ssRsrp = valueOrUnknown(cellSigNr.getSsRsrp());
            this.ssRsrq = valueOrUnknown(cellSigNr.getSsRsrq());
            this.ssSinr = valueOrUnknown(cellSigNr.getSsSinr());
            this.csiRsrp = valueOrUnknown(cellSigNr.getCsiRsrp());
            this.csiRsrq = valueOrUnknown(cellSigNr.getCsiRsrq());
            this.csiSinr = valueOrUnknown(cellSigNr.getCsiSinr());
        }
    }

    private static int valueOrUnknown(int value) {
        return value == CellInfo.UNAVAILABLE ? 99 : value;
    }

    @Override
    JsonBuilder fillReport() {
        JsonBuilder json = super.fillReport();
        json.putInt(SignalTag.NR.getTag(), ssRsrp)
                .putInt("ssrsrq", ssRsrq)
                .putInt("sssinr", ssSinr)
                .putInt("csirsrp", csiRsrp)
                .putInt("csirsrq", csiRsrq)
                .putInt("csisinr", csiSinr);
        return json;
    }

    @Override
    public int getSignalLevel() {
        return ssRsrp;
    }

    @Override
    public boolean isUnavailable() {
        return ssRsrp == 99;
    }
}
