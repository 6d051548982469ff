/*
 * Holds the identity of a mobile operator, tagged with whether it came from the SIM or the
 * network. Setters return this so calls can be chained. MCC/MNC and the operator code can be
 * derived from each other: setOperatorCode splits a code into mcc and mnc, and getOperatorCode
 * builds and caches a code from them when none was set. toJson and fromJson store and restore the
 * fields under short keys.
 */
package com.tm.network2;

import com.tm.consent.Logger;
import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class CellOperatorInfo {
	public enum OperatorSource {
		UNKNOWN(-1), SIM(0), NETWORK(1);

		private final int value;

		OperatorSource(final int state) {
			value = state;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Reverses getValue; any other number, such as 7 or -1, maps to UNKNOWN.
		 */
		public static OperatorSource fromValue(final int state) {
			switch (state) {
				case 0:
					return SIM;
				case 1:
					return NETWORK;
				default: {
					return UNKNOWN;
				}
			}
		}
	}

	private OperatorSource operatorSource;
	/**
	 * -1 marks an unset value. isValid and getMccMnc need mcc > 0 and mnc >= 0.
	 */
	private int mcc = -1;
	private int mnc = -1;
	private String operatorCode = "";
	private String operatorName = "";
	private String countryCode = "";

	public CellOperatorInfo(final OperatorSource sourceInfo) {
		operatorSource = sourceInfo;
	}

	public int getMcc() {
		return mcc;
	}

	public CellOperatorInfo setMcc(final int mcc) {
		this.mcc = mcc;
		return this;
	}

	public int getMnc() {
		return mnc;
	}

	public CellOperatorInfo setMnc(final int mnc) {
		this.mnc = mnc;
		return this;
	}

	public String getOperatorCode() {
		// mcc 262 with mnc 1 gives "2621", with no zero padding, unlike getMccMnc. The result is
		// cached, so later changes to mcc or mnc do not update it.
		if (operatorCode.isEmpty() && mcc > 0 && mnc >= 0) {
			operatorCode = "" + mcc + mnc;
		}
		return operatorCode;
	}

	public CellOperatorInfo setOperatorCode(final String operatorCode) {
		if (null != operatorCode) {
			this.operatorCode = operatorCode;
			parseOperatorCode(this.operatorCode);
		}
		return this;
	}

	private void parseOperatorCode(final String operatorCode) {
		try {
			// The first three characters become mcc and the rest become mnc, so "26201" gives 262
			// and 1. A code shorter than four characters leaves mcc and mnc unchanged. For
			// "262ab", mcc is set to 262 before the mnc parse fails and is logged.
			if (operatorCode.length() >= 4) {
				mcc = Integer.parseInt(operatorCode.substring(0, 3));
				mnc = Integer.parseInt(operatorCode.substring(3));
			}
		} catch (final Exception e) {
			Logger.logException(CellOperatorInfo.class,e);
		}
	}

	public String getOperatorName() {
		return operatorName;
	}

	public CellOperatorInfo setOperatorName(final String operatorName) {
		if (null != operatorName) this.operatorName = operatorName;
		return this;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public CellOperatorInfo setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
		return this;
	}

	public String getMccMnc() {
		String mccMnc = "";
		if (mcc > 0 && mnc >= 0) {
			mccMnc = String.valueOf(mcc);
			// Pads a one-digit mnc to two digits, so 262 with 1 gives "26201". Larger values are
			// appended as they are.
			if (mnc < 10) {
				mccMnc += "0" + mnc;
			} else {
				mccMnc += String.valueOf(mnc);
			}
		}
		return mccMnc;
	}

	public boolean isValid() {
		return (mcc > 0 && mnc >= 0);
	}

	@Override
	public boolean equals(final Object object) {
		CellOperatorInfo other = null;
		if (object instanceof CellOperatorInfo) {
			other = (CellOperatorInfo) object;
		}
		// Equality also requires the other object to be valid. mcc and mnc are not compared
		// directly, only the code, name, country and source.
		return (other != null && other.isValid()
				&& other.operatorSource.equals(operatorSource)
				&& other.operatorCode.equals(operatorCode)
				&& other.operatorName.equals(operatorName)
				&& other.countryCode.equals(countryCode));
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals.
		int result = 2 + operatorCode.hashCode();
		result = result * 3 + operatorName.hashCode();
		result = result * 5 + countryCode.hashCode();
		result = result * 7 + operatorSource.hashCode();
		return result;
	}

	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("type", operatorSource.getValue());
			json.put("mcc", mcc);
			json.put("mnc", mnc);
			// Goes through getOperatorCode, so a code derived from mcc and mnc is written out and
			// also cached.
			json.put("op", getOperatorCode());
			json.put("opName", operatorName);
			json.put("cc", countryCode);
		} catch (final JSONException e) {
			NetPerformMonitor.reportError(e);
		}
		return json;
	}

	public static CellOperatorInfo fromJson(final String jsonString) {

		// Null or empty input, or JSON that does not parse (which is reported), returns an
		// instance with source UNKNOWN and every field at its default.
		final CellOperatorInfo cellInfo = new CellOperatorInfo(OperatorSource.UNKNOWN);
		if (jsonString != null && jsonString.length() > 0) {
			try {
				final JSONObject json = new JSONObject(jsonString);
				cellInfo.operatorSource = OperatorSource.fromValue(json.optInt("type", -1));
				cellInfo.mcc = json.optInt("mcc", -1);
				cellInfo.mnc = json.optInt("mnc", -1);
				// The code is assigned directly rather than through setOperatorCode, so mcc and
				// mnc come only from their own keys and are not re-parsed from "op".
				cellInfo.operatorCode = json.optString("op", "");
				cellInfo.operatorName = json.optString("opName", "");
				cellInfo.countryCode = json.optString("cc", "");
			} catch (final JSONException e) {
				NetPerformMonitor.reportError(e);
			}
		}
		return cellInfo;
	}
}
