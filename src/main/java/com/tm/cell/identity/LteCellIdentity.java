/*
 * Holds one LTE cell's identifiers (MCC, MNC, cell id, PCI, TAC, EARFCN, bandwidth, bands and
 * closed-subscriber-group info) and writes them as JSON. Both package constructors first run the
 * private one, which sets every int field to -1 and bands to an empty list. Each then copies what
 * its source offers. A legacy GsmCellLocation gives only a cell id and an area code, while a
 * platform CellIdentityLte gives the rest, with newer fields read only when the running SDK level
 * allows. equals, hashCode and writeJson all work from these fields, and writeJson leaves out
 * optional values that were never filled.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.telephony.CellIdentityLte;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tm.json.JsonBuilder;
import com.lanberio.runtime.RuntimeHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LteCellIdentity extends CellIdentity2 {
	private int mcc;
	private int mnc;
	private int ci;
	private int pci;
	private int tac;
	private int earfcn;
    private int bandwidth;
    private List<Integer> bands;
	private ClosedSubscriberGroupInfo csgInfo;

	/**
	 * -1 marks a value that was never read; writeJson relies on this for earfcn and bandwidth,
	 * which it writes only when positive.
	 */
	private LteCellIdentity(String details) {
		super(RadioTechnology.LTE, details);

		mcc = -1;
		mnc = -1;
		ci = -1;
		pci = -1;
		tac = -1;
		earfcn = -1;
		bandwidth = -1;
		bands = new ArrayList<>();
	}

	/**
	 * A legacy location carries only a cell id and an area code, and the area code is stored as
	 * the TAC; pci, earfcn, bandwidth, bands and csgInfo keep their -1, empty or null defaults.
	 */
	LteCellIdentity(@NonNull GsmCellLocation gsmCellsLocation, int mcc, int mnc) {
		this("");
		this.mcc = mcc;
		this.mnc = mnc;
		this.ci = gsmCellsLocation.getCid();
		this.tac = gsmCellsLocation.getLac();
	}

    LteCellIdentity(@Nullable CellIdentityLte cellIdentity) {
		// The platform object's own text becomes the details string, or an empty string when the
		// object is null; a null source then leaves every field at its default.
		this(cellIdentity != null ? cellIdentity.toString() : "");
		if (cellIdentity == null) {
			return;
		}

        this.mcc = cellIdentity.getMcc();
        this.mnc = cellIdentity.getMnc();
        this.ci = cellIdentity.getCi();
        this.pci = cellIdentity.getPci();
        this.tac = cellIdentity.getTac();
		// Each reader checks the SDK level itself, so on older devices the matching field keeps
		// its default.
		readEarfcn(cellIdentity);
		readBandwidth(cellIdentity);
		readBands(cellIdentity);
		readCsgInfo(cellIdentity);
    }

	@TargetApi(28)
	private void readBandwidth(@NonNull CellIdentityLte cellIdentity) {
		int sdk = RuntimeHub.getSdkVersion();
		// @TargetApi only silences lint; this runtime check is what keeps the call from running
		// below SDK 28.
		if (sdk >= 28) {
			bandwidth = cellIdentity.getBandwidth();
		}
	}

	@TargetApi(30)
	private void readBands(@NonNull CellIdentityLte cellIdentity) {
		if (RuntimeHub.getSdkVersion() >= 30) {
			// The platform returns an int array, which is boxed into a List so equals and hashCode
			// compare it by content; below SDK 30 the list stays empty and writeJson skips it.
			bands = Arrays.stream(cellIdentity.getBands())
					.boxed()
					.collect(Collectors.toList());
		}
	}

	@TargetApi(30)
	private void readCsgInfo(@NonNull CellIdentityLte cellIdentity) {
		if (RuntimeHub.getSdkVersion() >= 30) {
			csgInfo = cellIdentity.getClosedSubscriberGroupInfo();
		}
	}

	@TargetApi(24)
	private void readEarfcn(@NonNull CellIdentityLte cellIdentity) {
		int sdk = RuntimeHub.getSdkVersion();
		if (sdk >= 24) {
			earfcn = cellIdentity.getEarfcn();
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

		LteCellIdentity that = (LteCellIdentity) o;

		if (mcc != that.mcc) return false;
		if (mnc != that.mnc) return false;
		if (ci != that.ci) return false;
		if (pci != that.pci) return false;
		if (tac != that.tac) return false;
		if (bandwidth != that.bandwidth) return false;
		if (earfcn != that.earfcn) return false;
		// bands is never null, because the constructor always creates a list and readBands only
		// replaces it with a collected list.
		if (!bands.equals(that.bands)) return false;
		return csgInfo != null ? csgInfo.equals(that.csgInfo) : that.csgInfo == null;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		result = 31 * result + ci;
		result = 31 * result + pci;
		result = 31 * result + tac;
		result = 31 * result + bandwidth;
		result = 31 * result + earfcn;
		result = 31 * result + bands.hashCode();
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
		message.putInt("t", getRadioType().getCode())
				.putInt("cc", mcc)
				.putInt("nc", mnc)
				.putInt("ci", ci)
				.putInt("pi", pci)
				.putInt("tc", tac);
		// Only positive values are written, so both the -1 default and zero are left out of the
		// JSON.
		if (earfcn > 0) {
			message.putInt("f", earfcn);
		}
		if (bandwidth > 0) {
			message.putInt("bw", bandwidth);
		}
		if (!bands.isEmpty()) {
			message.putJoined("bands", bands);
		}
		if (csgInfo != null) {
			appendCsgInfo(csgInfo, message);
		}
	}

	/**
	 * Package-level helper that the TD-SCDMA and WCDMA classes reuse; it nests the home NodeB
	 * name, the CSG identity and the indicator under a single "closedSubGrp" object.
	 */
	static void appendCsgInfo(ClosedSubscriberGroupInfo csgInfo, JsonBuilder message) {
		message.putJsonObject("closedSubGrp", new JsonBuilder()
				.putString("homeNodeB", csgInfo.getHomeNodebName())
				.putInt("csgIdentity", csgInfo.getCsgIdentity())
				.putBoolean("csgIndicator", csgInfo.getCsgIndicator())
		);
	}
}
