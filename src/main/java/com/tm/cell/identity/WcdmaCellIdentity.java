/*
 * Holds one WCDMA cell's identifiers and writes them as JSON, deriving a 16-bit cell id and an RNC
 * part from the raw cell id. Both package constructors start from the private one, which sets each
 * int to -1. They fill mcc, mnc, the raw cid, lac and psc from a GsmCellLocation or a
 * CellIdentityWcdma, then call splitCid to derive ci and rnc. The platform path also reads CSG
 * info and the UARFCN when the SDK level is high enough. The derived ci and rnc feed equals and
 * hashCode, while writeJson emits the raw cid.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.telephony.CellIdentityWcdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tm.json.JsonBuilder;
import com.lanberio.runtime.RuntimeHub;

/**
 * The WCDMA cell identity object.
 */
public class WcdmaCellIdentity extends CellIdentity2 {
    private int mcc;
    private int mnc;
    private int ci;
    private int lac;
    private int uarfcn;
	private int cid;
	private int rnc;
	private int psc;
	private ClosedSubscriberGroupInfo csgInfo;

    /**
     * Initializes empty object.
     */
    private WcdmaCellIdentity(String log) {
        super(RadioTechnology.WCDMA, log);

        mcc = -1;
        mnc = -1;
		ci = -1;
        lac = -1;
        uarfcn = -1;
		cid = -1;
		rnc = -1;
		psc = -1;
    }

    /**
     * Creates object with the info from cells location.
     */
    WcdmaCellIdentity(@Nullable GsmCellLocation gsmCellsLocation, int mcc, int mnc) {
        // A null location is accepted: only mcc and mnc are set, and cid, lac, psc, ci and rnc all
        // stay -1.
        this("");
        this.mcc = mcc;
        this.mnc = mnc;
        if (gsmCellsLocation != null) {
			cid = gsmCellsLocation.getCid();
			lac = gsmCellsLocation.getLac();
			psc = gsmCellsLocation.getPsc();
			// Must come after the cid assignment, because it derives ci and rnc from cid.
			splitCid();
		}
    }

    /**
     * Creates object with the info from CellIdentityWcdma.
     */
    @TargetApi(17)
    WcdmaCellIdentity(@Nullable CellIdentityWcdma cellIdentity) {
        this(cellIdentity != null ? cellIdentity.toString() : "");
        if (cellIdentity == null) {
            return;
        }

        this.mcc = cellIdentity.getMcc();
        this.mnc = cellIdentity.getMnc();
		cid = cellIdentity.getCid();
		lac = cellIdentity.getLac();
		psc = cellIdentity.getPsc();
		splitCid();
		readCsgInfo(cellIdentity);
        // The UARFCN is read only from SDK 24 on; below that it stays -1 and writeJson omits it.
        if (RuntimeHub.getSdkVersion() >= 24) {
            this.uarfcn = cellIdentity.getUarfcn();
        }
    }

    @TargetApi(30)
    private void readCsgInfo(@NonNull CellIdentityWcdma cellIdentity) {
        if (RuntimeHub.getSdkVersion() >= 30) {
            csgInfo = cellIdentity.getClosedSubscriberGroupInfo();
        }
    }

    @Override
    public int getMcc() {
        return mcc;
    }

    @Override
    public int getMnc() {
        return mnc;
    }

	// Splits the raw cell id into the lower 16 bit cell id and the upper RNC part.
	private void splitCid() {
		// Worked example: cid 70000 (0x11170) does not fit in 16 bits, giving ci 4464 (0x1170) and
		// rnc 1. A cid of 500 fits, giving ci 500 and rnc -1. A negative cid such as -1 gives -1
		// for both.
		if (cid >= 0) {
			int cellId = cid & 0xffff;
			if (cellId != cid) {
				ci = cellId;
				// cid is non-negative here, so the masked and shifted value lies between 0 and
				// 32767, with no sign extension.
				rnc = (cid & 0xffff0000) >> 16;
			} else {
				ci = cid;
				rnc = -1;
			}
		} else {
			ci = -1;
			rnc = -1;
		}
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WcdmaCellIdentity that = (WcdmaCellIdentity) o;

        if (mcc != that.mcc) return false;
        if (mnc != that.mnc) return false;
        if (ci != that.ci) return false;
        if (lac != that.lac) return false;
		if (uarfcn != that.uarfcn) return false;
		if (cid != that.cid) return false;
		if (rnc != that.rnc) return false;
		if (psc != that.psc) return false;
		// csgInfo may be null on either side; two nulls count as equal.
		return csgInfo != null ? csgInfo.equals(that.csgInfo) : that.csgInfo == null;
	}

	@Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + ci;
		result = 31 * result + lac;
		result = 31 * result + uarfcn;
		result = 31 * result + cid;
		result = 31 * result + rnc;
		result = 31 * result + psc;
		result = 31 * result + (csgInfo != null ? csgInfo.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        JsonBuilder message = new JsonBuilder();
        writeJson(message);
        return message.toString();
    }

    @Override
    public void writeJson(@NonNull JsonBuilder message) {
        super.writeJson(message);
        // The raw combined cid is written under "ci"; the split ci and rnc are not serialised.
        message.putInt("t", getRadioType().getCode())
                .putInt("lc", lac)
                .putInt("ci", cid)
                .putInt("cc", mcc)
                .putInt("nc", mnc)
                .putInt("psc", psc);
        if (uarfcn > 0) {
            message.putInt("f", uarfcn);
        }
		if (csgInfo != null) {
			LteCellIdentity.appendCsgInfo(csgInfo, message);
		}
	}
}
