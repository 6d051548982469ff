/*
 * Maps Android cell objects (CellIdentity, CellInfo or legacy CellLocation) to a radio-specific
 * identity subclass. When the type is not recognised, it returns a base instance marked
 * NOT_SPECIFIED that keeps the source's text as its description. Each instance records the current
 * time and the device's network type, subtype and mobile-connection state when it is built, so
 * these reflect build time. NR, and TD-SCDMA from CellInfo, are mapped only when the reported SDK
 * is 29 or higher; below that they go to the unknown paths. Subclasses extend writeJson by calling
 * this version first.
 */
package com.tm.cell.identity;

import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.network.NetworkTypeDetails;
import com.tm.network.NetworkTypes;
import com.tm.network2.CellOperatorInfo;
import com.lanberio.runtime.RuntimeHub;

/**
 * The class contains all relevant information regarding the device's cell tower.
 * If the class represent a cell tower, there is a specialized class implementation which
 * contains the relevant information for the tower's type.
 */
public class CellIdentity2 implements JsonWritable
{
    /**
     * The radio technologies a cell identity can represent.
     */
    public enum RadioTechnology
    {
        /**
         * The subclasses shown write this code as the t key. NOT_SPECIFIED (0) marks the
         * identities built by create.
         */
        NOT_SPECIFIED(0),
        CDMA(1),
        GSM(2),
        WCDMA(3),
        LTE(4),
        NR(5),
        TDSCDMA(6);

        private final int code;

        RadioTechnology(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * These are all final and filled once in the constructor from NetworkUtils.
     */
    private final boolean connected;
    private final int networkTypeClass;
    private final int networkTypeRaw;

    private final long timestamp;
    private final RadioTechnology radioType;
    private final NetworkTypeDetails networkType;
    private final String description;

    /**
     * Apart from the two arguments, every field comes from device state at the moment of
     * construction, not from the cell object.
     */
    public CellIdentity2(final RadioTechnology identityType, final String description)
    {
        radioType = identityType;
        this.description = description;
        timestamp = SystemInfo.getCurrentTime();
        networkTypeRaw = NetworkUtils.getNetworkType();
        networkTypeClass = NetworkUtils.getMobileSubtype();
        networkType = NetworkUtils.getCurrentNetworkType();
        this.connected = NetworkUtils.isMobileConnection(true);
    }

    /**
     * Takes a {@link CellIdentity} object retrieved from the android system and maps it
     *
     * @param cellIdentity The specialized cell information instance for the cell type
     * @return The mapped {@link CellIdentity2} object
     */
    public static CellIdentity2 fromIdentity(final CellIdentity cellIdentity)
    {
        // Each branch tests a distinct Android class. Null fails every instanceof test, as does
        // any other class, and both yield unknown() with an empty description.
        if (cellIdentity instanceof CellIdentityGsm)
        {
            return new GsmIdentity((CellIdentityGsm) cellIdentity);
        }
        else if (cellIdentity instanceof CellIdentityCdma)
        {
            return new CdmaIdentity((CellIdentityCdma) cellIdentity);
        }
        else if (cellIdentity instanceof CellIdentityWcdma)
        {
            return new WcdmaCellIdentity((CellIdentityWcdma) cellIdentity);
        }
        else if (cellIdentity instanceof CellIdentityTdscdma)
        {
            return new TdscdmaCellIdentity((CellIdentityTdscdma) cellIdentity);
        }
        else if (cellIdentity instanceof CellIdentityLte)
        {
            return new LteCellIdentity((CellIdentityLte) cellIdentity);
        }
        else if (isNrIdentity(cellIdentity))
        {
            return new NrCellIdentity((CellIdentityNr) cellIdentity);
        }

        return unknown();
    }

    private static boolean isNrIdentity(final CellIdentity cellIdentity)
    {
        // Below SDK 29 an NR identity is not mapped and ends as unknown().
        return RuntimeHub.getSdkVersion() >= 29 && cellIdentity instanceof CellIdentityNr;
    }

    /**
     * Takes a {@link CellInfo} object retrieved from the android system and maps it
     *
     * @param cellInfo The specialized cell information instance for the cell type
     * @return The mapped {@link CellIdentity2} object
     */
    @SuppressWarnings("NewApi")
    public static CellIdentity2 fromCellInfo(final CellInfo cellInfo)
    {
        // A null info gives unknown() with an empty description, while an unrecognised info keeps
        // its toString as the description.
        if (cellInfo != null)
        {
            if (cellInfo instanceof CellInfoGsm)
            {
                final CellInfoGsm gsmInfo = (CellInfoGsm) cellInfo;
                return new GsmIdentity(gsmInfo.getCellIdentity());
            }
            else if (cellInfo instanceof CellInfoWcdma)
            {
                final CellInfoWcdma wcdmaInfo = (CellInfoWcdma) cellInfo;
                return new WcdmaCellIdentity(wcdmaInfo.getCellIdentity());
            }
            else if (cellInfo instanceof CellInfoLte)
            {
                final CellInfoLte lteInfo = (CellInfoLte) cellInfo;
                return new LteCellIdentity(lteInfo.getCellIdentity());
            }
            else if (cellInfo instanceof CellInfoCdma)
            {
                final CellInfoCdma cdmaInfo = (CellInfoCdma) cellInfo;
                return new CdmaIdentity(cdmaInfo.getCellIdentity());
            }
            else if (isNrInfo(cellInfo))
            {
                // NR and TD-SCDMA go through separate API-29 helpers, each guarded by its own SDK
                // check.
                return nrFromCellInfo(cellInfo);
            }
            else if (isTdscdmaInfo(cellInfo))
            {
                return tdscdmaFromCellInfo(cellInfo);
            }

            return unknownFromInfo(cellInfo);
        }

        return unknown();
    }

    private static boolean isNrInfo(final CellInfo cellInfo)
    {
        return RuntimeHub.getSdkVersion() >= 29 && cellInfo instanceof CellInfoNr;
    }

    @RequiresApi(api = 29)
    @NonNull
    private static NrCellIdentity nrFromCellInfo(final CellInfo cellInfo)
    {
        final CellInfoNr nrInfo = (CellInfoNr) cellInfo;
        return new NrCellIdentity((CellIdentityNr) nrInfo.getCellIdentity());
    }

    private static boolean isTdscdmaInfo(final CellInfo cellInfo)
    {
        return RuntimeHub.getSdkVersion() >= 29 && cellInfo instanceof CellInfoTdscdma;
    }

    @RequiresApi(api = 29)
    @NonNull
    private static TdscdmaCellIdentity tdscdmaFromCellInfo(final CellInfo cellInfo)
    {
        final CellInfoTdscdma tdscdmaInfo = (CellInfoTdscdma) cellInfo;
        if (tdscdmaInfo.getCellIdentity() != null) {
            return new TdscdmaCellIdentity(tdscdmaInfo.getCellIdentity());
        }

        return (TdscdmaCellIdentity) TdscdmaCellIdentity.unknown();
    }

    /**
     * Takes a {@link CellLocation} object retrieved from the android system and maps it
     *
     * @param cellLocation The specialized cell information instance for the cell type
     * @return The mapped {@link CellIdentity2} object
     */
    public static CellIdentity2 fromLocation(final CellLocation cellLocation)
    {
        if (cellLocation == null)
        {
            return unknown();
        }
        else if (cellLocation instanceof CdmaCellLocation)
        {
            return new CdmaIdentity((CdmaCellLocation) cellLocation);
        }
        else if (cellLocation instanceof GsmCellLocation)
        {
            // A legacy GSM location carries no country or network codes, so they come from the
            // current operator info. The subclass is chosen from the current network type class:
            // for example, a 4G class yields LteCellIdentity built from the same lac and cid.
            final CellOperatorInfo operatorInfo = NetworkUtils.getNetworkCellInfo();
            final int mcc = operatorInfo.getMcc();
            final int mnc = operatorInfo.getMnc();

            NetworkTypeDetails typeDetails = NetworkUtils.getCurrentNetworkType();

            switch (typeDetails.getTypeClass())
            {
                case CLASS_2G:
                    return new GsmIdentity((GsmCellLocation) cellLocation, mcc, mnc);
                case CLASS_3G:
                    // Within the 3G class, TD-SCDMA is told apart from WCDMA only by comparing the
                    // integer network type with the TD_SCDMA code.
                    if (typeDetails.getTypeInt() == NetworkTypes.NetworkType2.TD_SCDMA.getCode()) {
                        return new TdscdmaCellIdentity((GsmCellLocation) cellLocation, mcc, mnc);
                    }

                    return new WcdmaCellIdentity((GsmCellLocation) cellLocation, mcc, mnc);
                case CLASS_4G:
                    return new LteCellIdentity((GsmCellLocation) cellLocation, mcc, mnc);
                case CLASS_5G:
                    return new NrCellIdentity((GsmCellLocation) cellLocation, mcc, mnc);
                default:
                    return unknownFromLocation(cellLocation);
            }
        }

        // A CellLocation of any other class is kept only through its toString in the description.
        return unknownFromLocation(cellLocation);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellIdentity2 that = (CellIdentity2) o;

        // Only radio type and raw network type are compared; timestamp, class, connection state
        // and description are not.
        if (radioType != that.radioType) return false;
        if (networkTypeRaw != that.networkTypeRaw) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // This agrees with equals, because equal identities share the raw type.
        return networkTypeRaw;
    }

    @Override
    public void writeJson(final JsonBuilder message)
    {
        // Subclasses call this before adding their own keys, so every identity carries these
        // shared fields.
        message.putEncodedLong ("ts", timestamp)
                .putInt ("ntt", networkType.getTypeInt()) // Type as int representation
                .putInt ("ntraw", networkTypeRaw)         // Type as a Android internal code
                .putInt ("ntc", networkTypeClass)         // Type as Android class representation
                .putBoolean("mc", connected)
                .putString("tostring", description);
    }

    /**
     * Fetch the radio technology
     *
     * @return The radio technology
     */
    public RadioTechnology getRadioType() {
        return radioType;
    }

    /**
     * Fetch the network type
     *
     * @return The network type
     */
    public NetworkTypeDetails getNetworkType() {
        return networkType;
    }

    // -1 unless a subclass provides a value
    public int getMcc() {
        return -1;
    }

    // -1 unless a subclass provides a value
    public int getMnc() {
        return -1;
    }

    /**
     * Creates an unknown radio technology
     *
     * @return An unknown radio technology
     */
    public static CellIdentity2 unknown() {
        // Both sources are null, so the description is empty.
        return create(null, null);
    }

    private static CellIdentity2 unknownFromInfo(final CellInfo cellInfo) {
        return create(cellInfo, null);
    }

    private static CellIdentity2 unknownFromLocation(final CellLocation cellLocation) {
        return create(null, cellLocation);
    }

    private static CellIdentity2 create(final CellInfo cellInfo, final CellLocation cellLocation)
    {
        // CellInfo is used ahead of CellLocation, although each caller in this class passes at
        // most one of them.
        final String description = cellInfo != null ? cellInfo.toString() :
                (cellLocation != null ? cellLocation.toString() : "");
        return new CellIdentity2(RadioTechnology.NOT_SPECIFIED, description);
    }

}
