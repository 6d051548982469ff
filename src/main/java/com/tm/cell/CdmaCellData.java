/*
 * Builds a CDMA cell record from either a legacy CdmaCellLocation or a CellInfoCdma, copying the
 * base station, system and network ids plus the base station coordinates. Both package
 * constructors chain to the private one, which marks voice and data service and creates
 * network-sourced operator info. Each then rebuilds the location from the copied fields and stores
 * the validity result. Equality compares all five fields while the hash uses only the three ids,
 * so equal objects still hash alike.
 */
package com.tm.cell;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import androidx.annotation.RequiresApi;

import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.network.NetworkTypes.NetworkType2;
import com.tm.network2.CellOperatorInfo;
import com.tm.timeutil.DateUtil;

/**
 * Class representing a CDMA cell basically containing system id,
 * network id and base station id
 *
 */
@SuppressWarnings("deprecation")
public class CdmaCellData extends CellData {

    private int baseStationId;
    private int systemId;
    private int networkId;
    private int latitude;
    private int longitude;

    private CdmaCellData(){
        super();
        this.type = NetworkType2.CDMA;
        this.services.add(DataType.VOICE);
        this.services.add(DataType.DATA);
        this.operator = new CellOperatorInfo(CellOperatorInfo.OperatorSource.NETWORK);
    }

    CdmaCellData(CdmaCellLocation location) {
        this();
        this.location = location;
        baseStationId = location.getBaseStationId();
        systemId = location.getSystemId();
        networkId = location.getNetworkId();
        latitude = location.getBaseStationLatitude();
        longitude = location.getBaseStationLongitude();
        updateLocation();
        valid = isValid();
    }

    @RequiresApi(17)
    CdmaCellData(CellInfo info) {
        this();

        // The cast requires a CellInfoCdma. A null identity returns early, leaving ids at 0, valid
        // false, no location and the timestamp from the base constructor.
        CellIdentityCdma cellIdentity = ((CellInfoCdma) info).getCellIdentity();
        if(cellIdentity == null){
            return;
        }

        baseStationId = cellIdentity.getBasestationId();
        systemId = cellIdentity.getSystemId();
        networkId = cellIdentity.getNetworkId();
        latitude = cellIdentity.getLatitude();
        longitude = cellIdentity.getLongitude();
        updateLocation();
        valid = isValid();
        //Update timestamp
        timestamp = DateUtil.elapsedSinceBoot(info.getTimeStamp());
    }

    /**
     * Update the location from the current values
     */
    private void updateLocation(){
        // This gives the CellInfo path a location too, and makes both paths hold a fresh location
        // built from the same five fields.
        CdmaCellLocation tmp = new CdmaCellLocation();
        tmp.setCellLocationData(baseStationId, latitude, longitude, systemId, networkId);
        location = tmp;
    }

    @Override
    public boolean isValid() {
        // Any positive id is enough: system 0, network 0, base station 12 is valid, while all
        // zeros is not.
        return (baseStationId > 0 || networkId  > 0 || systemId   > 0);
    }

    @Override
    public String toString() {
        // Ordered system, network, base station, longitude, latitude, e.g. 310#4#12#0#0.
        return systemId + "#" + networkId + "#" + baseStationId + "#" + longitude + "#" + latitude;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CdmaCellData))  {
            return false;
        }

        if ( o == this)  {
            return true;
        }

        CdmaCellData other = (CdmaCellData) o;

        return systemId == other.systemId && networkId == other.networkId && baseStationId == other.baseStationId && latitude == other.latitude && longitude == other.longitude;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Coordinates stay out of the hash, which still agrees with equals because equal cells
        // share all three ids.
        int result = 17;
        result = 31 * result + baseStationId;
        result = 31 * result + systemId;
        result = 31 * result + networkId;
        return result;
    }
}
