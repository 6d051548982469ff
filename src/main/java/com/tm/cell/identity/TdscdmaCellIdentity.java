/*
 * Holds one TD-SCDMA cell's identifiers (MCC, MNC, cell id, LAC, UARFCN, CPID and
 * closed-subscriber-group info) and writes them as JSON. Both package constructors start from the
 * private one, which sets each int to -1 and leaves csgInfo null. They then fill in what their
 * source provides: a GsmCellLocation gives the cell id and LAC, and a CellIdentityTdscdma gives
 * all fields. writeJson borrows the CSG formatting from the LTE class.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.telephony.CellIdentityTdscdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tm.consent.ByteAndNumberUtils;
import com.tm.json.JsonBuilder;
import com.lanberio.runtime.RuntimeHub;

import java.util.Objects;

/**
 * The TDSCDMA cell identity object.
 */
public class TdscdmaCellIdentity extends CellIdentity2 {
    private int mcc;
    private int mnc;
    private int cid;
    private int lac;
    private int uarfcn;
    private int cpid;
    private ClosedSubscriberGroupInfo csgInfo;

    private TdscdmaCellIdentity(String details) {
        super(RadioTechnology.TDSCDMA, details);

        mcc = -1;
        mnc = -1;
        cid = -1;
        lac = -1;
        uarfcn = -1;
        cpid = -1;
    }

    TdscdmaCellIdentity(@NonNull GsmCellLocation gsmCellsLocation, int mcc, int mnc) {
        this("");
        this.mcc = mcc;
        this.mnc = mnc;
        this.cid = gsmCellsLocation.getCid();
        this.lac = gsmCellsLocation.getLac();
    }

    @TargetApi(24)
    TdscdmaCellIdentity(@Nullable CellIdentityTdscdma cellIdentity) {
        // A null platform object leaves every field at its -1 default, with empty details.
        this(cellIdentity != null ? cellIdentity.toString() : "");
        if (cellIdentity == null) {
            return;
        }

        this.cid = cellIdentity.getCid();
        this.cpid = cellIdentity.getCpid();
        this.uarfcn = cellIdentity.getUarfcn();
        this.lac = cellIdentity.getLac();
        // The platform hands over MCC and MNC as strings; they are parsed with -1 as the fallback,
        // which matches the unset value used for every other field.
        this.mcc = ByteAndNumberUtils.NumberParser.parseIntOrDefault(cellIdentity.getMccString(), -1);
        this.mnc = ByteAndNumberUtils.NumberParser.parseIntOrDefault(cellIdentity.getMncString(), -1);
		readCsgInfo(cellIdentity);
    }

	@TargetApi(30)
	private void readCsgInfo(@NonNull CellIdentityTdscdma cellId) {
		// Closed-subscriber-group info is read only from SDK 30 on; before that it stays null and
		// writeJson leaves the object out.
		if (RuntimeHub.getSdkVersion() >= 30) {
			csgInfo = cellId.getClosedSubscriberGroupInfo();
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is used rather than a class comparison, so a subclass instance can compare
        // equal when the superclass check also passes.
        if (!(o instanceof TdscdmaCellIdentity)) return false;
        if (!super.equals(o)) return false;

        TdscdmaCellIdentity that = (TdscdmaCellIdentity) o;

        return cid == that.cid &&
                mcc == that.mcc &&
                mnc == that.mnc &&
                uarfcn == that.uarfcn &&
                lac == that.lac &&
                cpid == that.cpid &&
                Objects.equals(csgInfo, that.csgInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with exactly the fields that equals compares, so
        // equal objects hash equally.
        return Objects.hash(super.hashCode(), cid, mcc, mnc, uarfcn, lac, cpid, csgInfo);
    }

    @Override
    public void writeJson(@NonNull JsonBuilder message) {
        super.writeJson(message);
        message.putInt("t", getRadioType().getCode())
                .putInt("cc", mcc)
                .putInt("nc", mnc)
                .putInt("ci", cid)
				.putInt("cpid", cpid)
				.putInt("lc", lac);
        // Only the UARFCN is conditional: the -1 default is omitted, while cpid and lac are always
        // written, even as -1.
        if (uarfcn > 0) {
            message.putInt("f", uarfcn);
        }
        if (csgInfo != null) {
			LteCellIdentity.appendCsgInfo(csgInfo, message);
        }
    }
}
