/*
 * Describes a GSM cell for JSON reporting. It is filled either from a legacy GsmCellLocation plus
 * separately supplied country and network codes, or from a CellIdentityGsm. All numeric fields
 * start at -1 and stay so for a null source, except that the location path always takes mcc and
 * mnc from its arguments. getMcc and getMnc return these fields instead of the base class's -1.
 */
package com.tm.cell.identity;

import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.RequiresApi;

import com.tm.json.JsonBuilder;
import com.lanberio.runtime.RuntimeHub;

public class GsmIdentity extends CellIdentity2
{
    private int mcc = -1;
    private int mnc = -1;
    private int cid = -1;
    private int lac = -1;
    private int arfcn = -1;

    private GsmIdentity(final String description) {
        super(RadioTechnology.GSM, description);
    }

    @Override
    public int getMcc() {
        return mcc;
    }

    @Override
    public int getMnc() {
        return mnc;
    }

    /**
     * Creates a {@link GsmIdentity} with values taken from the provided {@link GsmCellLocation}
     */
    GsmIdentity(final GsmCellLocation cellLocation, int mcc, int mnc)
    {
        // The legacy path has no text description and no ARFCN, so arfcn stays -1.
        this("");

        this.mcc = mcc;
        this.mnc = mnc;

        if (cellLocation != null)
        {
            cid = cellLocation.getCid();
            lac = cellLocation.getLac();
        }
    }

    /**
     * Creates a {@link GsmIdentity} with values taken from the provided {@link CellIdentityGsm}
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    GsmIdentity(final CellIdentityGsm cellIdentityGsm)
    {
        this(cellIdentityGsm != null ? cellIdentityGsm.toString() : "");

        if (cellIdentityGsm != null)
        {
            mcc = cellIdentityGsm.getMcc();
            mnc = cellIdentityGsm.getMnc();
            cid = cellIdentityGsm.getCid();
            lac = cellIdentityGsm.getLac();

            // The ARFCN getter needs API 24; on older versions arfcn stays -1.
            if (RuntimeHub.getSdkVersion() >= 24) {
                arfcn = cellIdentityGsm.getArfcn();
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Every field, ARFCN included, is compared on top of the base radio type and raw network
        // type check.
        if (!super.equals(o)) return false;

        GsmIdentity that = (GsmIdentity) o;

        if (mcc != that.mcc) return false;
        if (mnc != that.mnc) return false;
        if (cid != that.cid) return false;
        if (lac != that.lac) return false;
        if (arfcn != that.arfcn) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + cid;
        result = 31 * result + lac;
        result = 31 * result + arfcn;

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
        message
                .putInt("t", getRadioType().getCode())
                .putInt("lc", lac)
                .putInt("ci", cid)
                .putInt("cc", mcc)
                .putInt("nc", mnc);

        // Only a positive ARFCN is written, so both the -1 default and 0 leave out the f key.
        if (arfcn > 0) {
            message.putInt("f", arfcn);
        }
    }
}
