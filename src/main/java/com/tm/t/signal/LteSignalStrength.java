package com.tm.t.signal;

import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypeDetails;
import com.tm.physicalchannel.SignalStrengthParser;

class LteSignalStrength extends SignalStrengthInfo {
    private int rsrp = 99;
    private int rsrq = 99;
    private int rssnr = 99;
    private int cqi = 99;
    private int timingAdvance = -1;

    private LteSignalStrength(NetworkTypeDetails networkType, String description) {
        super(networkType, description);
    }

    LteSignalStrength(SignalStrength sig, NetworkTypeDetails networkTypeRO) {
        this(networkTypeRO, (sig != null) ? sig.toString() : "");
        if (sig != null) {
            this.rsrp = SignalStrengthParser.getGsmSignal(sig);
        }
    }

    LteSignalStrength(CellSignalStrengthLte cellSigLte) {
        this(NetworkUtils.getCurrentNetworkType(), cellSigLte != null ? cellSigLte.toString() : "");
        if (cellSigLte != null) {
            this.rsrp = SignalStrengthParser.getLteRsrp(cellSigLte);
            this.rsrq = cellSigLte.getRsrq();
            this.rssnr = cellSigLte.getRssnr();
            this.cqi = cellSigLte.getCqi();
            this.timingAdvance = cellSigLte.getTimingAdvance();
        }
    }

    @Override
    JsonBuilder fillReport() {
        JsonBuilder json = super.fillReport();
        json.putInt(SignalTag.LTE.getTag(), rsrp)
                .putInt("rsrq", rsrq)
                .putInt("rssnr", rssnr)
                .putInt("cqi", cqi);
        if (timingAdvance > -1 && timingAdvance != Integer.MAX_VALUE) {
            json.putInt("ta", timingAdvance);
        }
        return json;
    }

    @Override
    public int getSignalLevel() {
        return rsrp;
    }

    @Override
    public boolean isUnavailable() {
        return rsrp == 99;
    }
}
