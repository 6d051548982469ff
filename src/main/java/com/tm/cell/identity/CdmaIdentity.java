/*
 * Describes a CDMA cell for JSON reporting, filled from either a legacy CdmaCellLocation or a
 * CellIdentityCdma. The ids start at -1 and the coordinates at 0, and they keep those values when
 * the source is null. The base constructor records radio type CDMA, the time and the current
 * network state. writeJson adds the base fields first and then the CDMA ones, and toString returns
 * that JSON text.
 */
package com.tm.cell.identity;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.cdma.CdmaCellLocation;

import androidx.annotation.RequiresApi;

import com.tm.json.JsonBuilder;

public class CdmaIdentity extends CellIdentity2
{
    private int cellId = -1;
    private int networkId = -1;
    private int systemId = -1;
    private int latitude = 0;
    private int longitude = 0;


    private CdmaIdentity(final String description) {
        super(RadioTechnology.CDMA, description);
    }

    /**
     * Creates a {@link CdmaIdentity} with values taken from the provided {@link CdmaCellLocation}
     */
    CdmaIdentity(final CdmaCellLocation cellLocation)
    {
        // A legacy location has no text form here, so the description is empty; the
        // CellIdentityCdma path stores its toString instead.
        this("");

        if (cellLocation != null)
        {
            cellId = cellLocation.getBaseStationId();
            networkId = cellLocation.getNetworkId();
            systemId = cellLocation.getSystemId();
            latitude = cellLocation.getBaseStationLatitude();
            longitude = cellLocation.getBaseStationLongitude();
        }
    }

    /**
     * Creates a {@link CdmaIdentity} with values taken from the provided {@link CellIdentityCdma}
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    CdmaIdentity(final CellIdentityCdma cellIdentityCdma)
    {
        this(cellIdentityCdma != null ? cellIdentityCdma.toString() : "");

        if (cellIdentityCdma != null)
        {
            cellId = cellIdentityCdma.getBasestationId();
            networkId = cellIdentityCdma.getNetworkId();
            systemId = cellIdentityCdma.getSystemId();
            latitude = cellIdentityCdma.getLatitude();
            longitude = cellIdentityCdma.getLongitude();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base check covers radio type and raw network type. Here the three ids are added, but
        // coordinates are not compared.
        if (!super.equals(o)) return false;

        CdmaIdentity that = (CdmaIdentity) o;

        if (cellId != that.cellId) return false;
        if (networkId != that.networkId) return false;
        if (systemId != that.systemId) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + cellId;
        result = 31 * result + networkId;
        result = 31 * result + systemId;

        return result;
    }

    @Override
    public String toString()
    {
        JsonBuilder jw = new JsonBuilder();
        writeJson(jw);
        return jw.toString();
    }

    @Override
    public void writeJson(JsonBuilder message)
    {
        super.writeJson(message);
        // Keys: t is the radio code (1 for CDMA), bi the base station, ni the network, si the
        // system, and la and lo the coordinates.
        message
                .putInt("t", getRadioType().getCode())
                .putInt("bi", cellId)
                .putInt("ni", networkId)
                .putInt("si", systemId)
                .putInt("la", latitude)
                .putInt("lo", longitude);
    }
}
