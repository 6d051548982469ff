package com.tm.cell;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.RequiresApi;

import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.network.NetworkTypes.NetworkType2;
import com.tm.network2.CellOperatorInfo;

import java.util.HashSet;

/**
 * A plain instance has only the UNKNOWN service, is never valid and prints as "null".
 */
@SuppressWarnings("deprecation")
public class CellData{

    HashSet<DataType> services = new HashSet<>();

    CellOperatorInfo operator;

    CellLocation location;

    boolean valid = false;
    long timestamp;
    NetworkType2 type = NetworkType2.UNKNOWN;

    /**
     * Base class constructor
     */
    public CellData() {
        // Every instance starts with UNKNOWN in its services, and subclasses add to this set or
        // replace it.
        services.add(DataType.UNKNOWN);
        timestamp = SystemInfo.getCurrentTime();
        operator = NetworkUtils.getNetworkCellInfo();
        type = NetworkUtils.getCurrentNetworkType().getType();
    }

    /**
     * Map {@link CellLocation} objects to {@link CellData} which carry additional
     * cell info
     *
     * @param location A cell location
     * @param info operator info
     * @return {@link CellData} object based on the given location
     */
    public static CellData fromLocation(CellLocation location, CellOperatorInfo info){

        // The operator info is used only for GSM locations. Any other location, including null,
        // gives a plain CellData.
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsmCell = (GsmCellLocation) location;
            return  new GsmCellData(gsmCell, info);
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCell = (CdmaCellLocation) location;
            return  new CdmaCellData(cdmaCell);
        } else {
            return new CellData();
        }


    }

    /**
     * Map {@link CellInfo} objects to {@link CellData} which carry additional
     * cell info
     *
     * @param info A cell information object
     * @return {@link CellData} object based on the given class
     */
    @RequiresApi(17)
    public static CellData fromCellInfo(CellInfo info){

        // LTE is mapped to GsmCellData as well. WCDMA is matched only from API 18, and any other
        // info type, such as NR, falls back to a plain CellData.
        if (info instanceof CellInfoGsm || info instanceof CellInfoLte
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma)) {
            return  new GsmCellData(info);
        } else if (info instanceof CellInfoCdma) {
            return new CdmaCellData(info);
        } else {
            return new CellData();
        }
    }

    public CellLocation getLocation() {
        return location;
    }

    public CellOperatorInfo getOperator() {
        return operator;
    }

    public int getTypeCode() {
        return type.getCode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the live set, so a caller's changes affect this cell.
     */
    public HashSet<DataType> getServices() {
        return services;
    }

    public boolean supportsService(DataType service){
        return (!services.isEmpty() && services.contains(service) );
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return "null";
    }
}
