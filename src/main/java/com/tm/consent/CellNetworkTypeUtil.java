package com.tm.consent;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Builds the key of a cell and network type: a CRC64 (hex) of the operator, the cell identity
 * and the network type code. Equal cells on the same network type give the same key.
 */
@SuppressWarnings("deprecation")
public class CellNetworkTypeUtil {

    /**
     * @return the key used when no cell is known
     */
    public static String getDefaultHash() {
        return getHash(null, "", 0);
    }

    /**
     * @param location        the cell, may be null
     * @param mccMnc          the operator (MCC and MNC)
     * @param networkTypeCode the network type code
     * @return the key of the cell and network type
     */
    public static String getHash(CellLocation location, String mccMnc, int networkTypeCode) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(mccMnc != null ? mccMnc : "");
        sb.append("#");
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) location;
            sb.append(gsm.getLac()).append("#").append(gsm.getCid()).append("#").append(gsm.getPsc());
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) location;
            sb.append(cdma.getSystemId()).append("#").append(cdma.getNetworkId()).append("#").append(cdma.getBaseStationId());
        }
        sb.append("#");
        sb.append(networkTypeCode);
        return DataCodec.crc64HexOfString(sb.toString(), 1);
    }
}
