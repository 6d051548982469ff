/*
 * Builds a GSM-family cell record (GSM, LTE or WCDMA) holding country and network codes plus an
 * area code and cell id. It is filled from a legacy GsmCellLocation with separate operator info,
 * or from a CellInfo. Both constructors chain to the private one, which adds voice and data to the
 * base class's unknown service. They then replace the whole service set with what
 * ServiceTypeResolver derives from the operator. Equality and hash use only lac and cid.
 */
package com.tm.cell;

import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.RequiresApi;

import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypes.NetworkType2;
import com.tm.network2.CellOperatorInfo;
import com.tm.g.network.ServiceTypeResolver;
import com.tm.timeutil.DateUtil;

@SuppressWarnings("deprecation")
public class GsmCellData extends CellData{
    private int mcc;
    private int mnc;
    private int lac;
    private int cid;

    private GsmCellData(){
        super();
        //you have at least voice
        services.add(DataType.VOICE);
        services.add(DataType.DATA);
    }

    GsmCellData(GsmCellLocation gsmCell, CellOperatorInfo networkOperatorInfo) {
        this();

        location = gsmCell;
        // This replaces the operator the base constructor fetched with the one passed in. If it is
        // null, setOperator skips it and mcc and mnc stay 0.
        operator = networkOperatorInfo;
        type = NetworkUtils.getCurrentNetworkType().getType();

        lac = gsmCell.getLac();
        cid = gsmCell.getCid();
        this.location = gsmCell;
        setOperator(networkOperatorInfo);
        // This discards the set built in the private constructor, so only the resolver's result
        // remains.
        services = ServiceTypeResolver.getServiceTypes(operator);

        valid = isValid();
    }

    @RequiresApi(17)
    GsmCellData(CellInfo info) {
        this();

        // The branch sets the radio type. A null identity returns early, leaving the base type,
        // codes at 0, valid false and no location.
        if (info instanceof CellInfoGsm) {
            CellIdentityGsm cellIdentity = ((CellInfoGsm) info).getCellIdentity();
            if(cellIdentity == null){
                return;
            }

            type = NetworkType2.GSM;
            mcc = cellIdentity.getMcc();
            mnc = cellIdentity.getMnc();
            lac = cellIdentity.getLac();
            cid = cellIdentity.getCid();

        } else if (info instanceof CellInfoLte) {

            CellIdentityLte cellIdentity = ((CellInfoLte) info).getCellIdentity();
            if(cellIdentity == null){
                return;
            }

            type = NetworkType2.LTE;
            mcc = cellIdentity.getMcc();
            mnc = cellIdentity.getMnc();
            // The LTE tracking area code and cell identity go into lac and cid, so toString,
            // equals and hashCode treat the three technologies alike.
            lac = cellIdentity.getTac();
            cid = cellIdentity.getCi();

        } else if (info instanceof CellInfoWcdma) {

            CellIdentityWcdma cellIdentity = ((CellInfoWcdma) info).getCellIdentity();
            if(cellIdentity == null){
                return;
            }

            type = NetworkType2.UMTS;
            mcc = cellIdentity.getMcc();
            mnc = cellIdentity.getMnc();
            lac = cellIdentity.getLac();
            cid = cellIdentity.getCid();
        }

        // This writes the cell's codes into the operator from the base constructor. An info of
        // another class matches no branch, so 0 and 0 are written.
        operator.setMcc(mcc).setMnc(mnc);
        services = ServiceTypeResolver.getServiceTypes(operator);

        //Update timestamp
        timestamp = DateUtil.elapsedSinceBoot(info.getTimeStamp());
        updateLocation();
        valid = isValid();
    }

    /**
     * Update the location class based on current information
     */
    private void updateLocation(){
        GsmCellLocation tmp =  new GsmCellLocation();
        tmp.setLacAndCid(lac, cid);
        location = tmp;
    }

    @Override
    public boolean isValid() {
        // Either code being positive is enough: lac 0 with cid 5123 is valid, but both 0 is not.
        return cid  > 0 || lac  > 0;
    }

    private void setOperator(CellOperatorInfo networkOperator) {
        // A null operator keeps mcc and mnc at their default 0.
        if(networkOperator == null) return;

        mcc = networkOperator.getMcc();
        mnc = networkOperator.getMnc();
    }

    @Override
    public String toString() {
        // For example, lac 1021 and cid 5123 give 1021#5123.
        return lac + "#" + cid;
    }

    /**
     * Check equality to other objects, returns true
     * iff other object is a {@link GsmCellData} and
     * has the same lac and cid values
     *
     * @param other other object to compare
     * @return <code>true</code> if all comparison requirements are fulfilled
     */
    @Override
    public boolean equals(Object other){
        if (!(other instanceof GsmCellData))  {
            return false;
        }
        if ( other == this)  {
            return true;
        }

        GsmCellData otherGsm = (GsmCellData) other;
        // Type and codes are ignored, so a GSM cell and an LTE cell with matching lac and cid are
        // equal.
        return (lac == otherGsm.lac && cid == otherGsm.cid);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + lac;
        result = 31 * result + cid;
        return result;
    }
}
