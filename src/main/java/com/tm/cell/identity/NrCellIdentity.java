package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.telephony.CellIdentityNr;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tm.consent.ByteAndNumberUtils;
import com.tm.json.JsonBuilder;
import com.lanberio.runtime.RuntimeHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The NR (5G) cell identity object.
 */
public class NrCellIdentity extends CellIdentity2 {
	private int mcc;
	private int mnc;
	private long nci;
	private int pci;
	private int tac;
	private int nrarfcn;
	private List<Integer> bands;

	private NrCellIdentity(String details) {
		super(RadioTechnology.NR, details);

		mcc = -1;
		mnc = -1;
		nci = -1;
		pci = -1;
		tac = -1;
		nrarfcn = -1;
		bands = new ArrayList<>();
	}

	NrCellIdentity(@NonNull GsmCellLocation gsmCellsLocation, int mcc, int mnc) {
		this("");
		this.mcc = mcc;
		this.mnc = mnc;
		this.nci = gsmCellsLocation.getCid();
		this.tac = gsmCellsLocation.getLac();
	}

	@TargetApi(29)
	NrCellIdentity(@Nullable CellIdentityNr cellIdentity) {
		this(cellIdentity != null ? cellIdentity.toString() : "");
		if (cellIdentity == null) {
			return;
		}

		this.mcc = ByteAndNumberUtils.NumberParser.parseIntOrDefault(cellIdentity.getMccString(), -1);
		this.mnc = ByteAndNumberUtils.NumberParser.parseIntOrDefault(cellIdentity.getMncString(), -1);
		this.nci = cellIdentity.getNci();
		this.pci = cellIdentity.getPci();
		this.tac = cellIdentity.getTac();
		this.nrarfcn = cellIdentity.getNrarfcn();
		readBands(cellIdentity);
	}

	@TargetApi(30)
	private void readBands(@NonNull CellIdentityNr cellIdentity) {
		if (RuntimeHub.getSdkVersion() >= 30) {
			bands = Arrays.stream(cellIdentity.getBands())
					.boxed()
					.collect(Collectors.toList());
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
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		NrCellIdentity that = (NrCellIdentity) o;

		if (mcc != that.mcc) return false;
		if (mnc != that.mnc) return false;
		if (nci != that.nci) return false;
		if (pci != that.pci) return false;
		if (tac != that.tac) return false;
		if (nrarfcn != that.nrarfcn) return false;
		return bands.equals(that.bands);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		result = 31 * result + Long.hashCode(nci);
		result = 31 * result + pci;
		result = 31 * result + tac;
		result = 31 * result + nrarfcn;
		result = 31 * result + bands.hashCode();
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
		message.putInt("t", getRadioType().getCode())
				.putInt("cc", mcc)
				.putInt("nc", mnc)
				.putLong("ci", nci)
				.putInt("pi", pci)
				.putInt("tc", tac);
		if (nrarfcn > 0) {
			message.putInt("f", nrarfcn);
		}
		if (!bands.isEmpty()) {
			message.putJoined("bands", bands);
		}
	}
}
