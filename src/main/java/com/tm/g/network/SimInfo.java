/*
 * Holds one SIM subscription's identity and state as a value object. It is built either from a
 * platform SubscriptionInfo or from a per-subscription telephony provider, and can be written out
 * as a JSON object or a short debug string. Numbers default to -1 and strings to empty, so an
 * instance from the private constructor stands for "nothing known". Neither factory sets the
 * package-visible fields (voice/data flags, device id, tracking area code, SIM ids, offload flag);
 * they keep their defaults unless code in this package assigns them. equals and hashCode skip
 * timestamp and networkOffloadEnabled, so two snapshots of the same SIM taken at different times
 * compare equal.
 */
package com.tm.g.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.SubscriptionInfo;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;

import java.util.Objects;

public class SimInfo {

	private String carrierName = "";
	private String displayName = "";
	private String countryIso = "";
	private int dataRoaming  = -1;
	private int mcc = -1;
	private int mnc = -1;
	int simSlotIndex = -1;
	int subscriptionId = -1;
	boolean voiceEnabled = false;
	boolean dataEnabled = false;
	String deviceId = "";
	String trackingAreaCode = "";
	private long timestamp = -1;
	String simId = "";
	String simIdRaw = "";
	private String iccId = "";
	private boolean embedded = false;
	boolean networkOffloadEnabled = false;

	private SimInfo(){}

	/**
	 * Strings are stored exactly as passed. The voice/data flags and identifier fields are not
	 * touched here.
	 */
	public SimInfo(long timestamp, String carrierName, String countryIso, int dataRoaming, String displayName,
				   int mcc, int mnc, int simSlotIndex, int subscriptionId, boolean embedded, String iccId) {
		this.timestamp = timestamp;
		this.carrierName = carrierName;
		this.countryIso = countryIso;
		this.dataRoaming = dataRoaming;
		this.displayName = displayName;
		this.mcc = mcc;
		this.mnc = mnc;
		this.simSlotIndex = simSlotIndex;
		this.subscriptionId = subscriptionId;
		this.embedded = embedded;
		this.iccId = iccId;
	}

	@SuppressLint("NewApi")
	public static SimInfo fromSubscriptionInfo(SubscriptionInfo subInfo) {
		// SubscriptionInfo is read only above API 21. On older releases, or for a null subInfo, an
		// empty default SimInfo is returned instead of null.
		if (RuntimeHub.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
			if (subInfo != null) {
				// Carrier and display names are CharSequences that may be null, so they become "".
				// The embedded flag is read only on API 28+ and is false otherwise.
				return new SimInfo(
						SystemInfo.getCurrentTime(),
						subInfo.getCarrierName() == null ? "" : subInfo.getCarrierName().toString(),
						subInfo.getCountryIso(),
						subInfo.getDataRoaming(),
						subInfo.getDisplayName() == null ? "" : subInfo.getDisplayName().toString(),
						subInfo.getMcc(),
						subInfo.getMnc(),
						subInfo.getSimSlotIndex(),
						subInfo.getSubscriptionId(),
						RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.P && subInfo.isEmbedded(),
						subInfo.getIccId()
				);
			}
		}
		return new SimInfo();
	}

	@SuppressLint("NewApi")
	public static SimInfo fromSubscriptionId(int simSlotId, int subscriptionId) {
		// Values come from the provider bound to subscriptionId. Roaming is unknown here (-1),
		// embedded is false and the ICCID is empty. A null provider gives an empty default
		// SimInfo.
		TelephonyProvider provider = RuntimeHub.getNetworkProvider().forSubscription(subscriptionId);
		if (provider != null) {
			return new SimInfo(SystemInfo.getCurrentTime(), provider.getSimCarrierIdName().toString(),
					provider.getSimCountryIso(), -1,
							   provider.getSimOperatorName(),	parseMcc(provider.getSimOperator()),
					parseMnc(provider.getSimOperator()), simSlotId, subscriptionId, false, "");
		}
		return new SimInfo();
	}

	/**
	 * Takes the first three characters as the MCC, e.g. "26201" gives 262. Null, strings shorter
	 * than four characters, or non-numeric text give 0 rather than an exception.
	 */
	private static int parseMcc(String nwOperator) {
		try {
			if (nwOperator != null && nwOperator.length() >= 4) {
				return Integer.parseInt(nwOperator.substring(0,3));
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Takes everything after the third character as the MNC, e.g. "26201" gives "01" and so 1.
	 * Leading zeros are lost, so two-digit "01" and one-digit "1" look the same. Bad input gives
	 * 0.
	 */
	private static int parseMnc(String nwOperator) {
		try {
			if (nwOperator != null && nwOperator.length() >= 4) {
				return Integer.parseInt(nwOperator.substring(3));
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public int getSimSlotIndex() {
		return simSlotIndex;
	}

	public int getSubscriptionId() {
		return subscriptionId;
	}

	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	boolean isVoiceEnabled() {
		return voiceEnabled;
	}

	boolean isDataEnabled() {
		return dataEnabled;
	}

	public String getIccId() {
		return iccId;
	}

	/**
	 * Uses collector id 0, so the object is keyed "e0".
	 */
	public String toJsonDefault() {
		return toJson(0);
	}

	/**
	 * The fields are nested under the key "e" followed by collectorId, e.g. collectorId 3 gives
	 * key "e3". "v" is fixed at 1 and the timestamp goes through putEncodedLong instead of putInt.
	 */
	public String toJson(int collectorId) {
		return new JsonBuilder().putJsonObject("e" + collectorId, new JsonBuilder()
				.putInt("v", 1)
				.putEncodedLong("ts", timestamp)
				.putString("cn", carrierName)
				.putString("dn", displayName)
				.putString("ci", countryIso)
				.putInt("dr", dataRoaming)
				.putInt("mcc", mcc)
				.putInt("mnc", mnc)
				.putInt("ssi", simSlotIndex)
				.putInt("sid", subscriptionId)
				.putBoolean("dv", voiceEnabled)
				.putBoolean("dd", dataEnabled)
				.putString("devid", deviceId)
				.putString("tac", trackingAreaCode)
				.putString("siid", simId)
				.putString("siidr", simIdRaw)
				.putBoolean("embd", embedded)
				.putBoolean("networkOffloadEnabled", networkOffloadEnabled)
		).toString();
	}

	/**
	 * Carries only identity fields. Braces in the carrier name become parentheses, so "A{B}"
	 * prints as "A(B)" and cannot close the brace-delimited sections early.
	 */
	public String toDebugString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("si{");
		if(carrierName != null) {
			sb.append("cn{");
			sb.append(carrierName.replace("{","(").replace("}",")"));
			sb.append("}");
		}
		sb.append("mcc{");
		sb.append(mcc);
		sb.append("}");
		sb.append("mnc{");
		sb.append(mnc);
		sb.append("}");
		sb.append("ssi{");
		sb.append(simSlotIndex);
		sb.append("}");
		sb.append("sid{");
		sb.append(subscriptionId);
		sb.append("}");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Compares all fields except timestamp and networkOffloadEnabled. String fields are compared
	 * null-safely through Objects.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SimInfo simInfo = (SimInfo) o;
		if (dataRoaming != simInfo.dataRoaming) return false;
		if (mcc != simInfo.mcc) return false;
		if (mnc != simInfo.mnc) return false;
		if (simSlotIndex != simInfo.simSlotIndex) return false;
		if (subscriptionId != simInfo.subscriptionId) return false;
		if (voiceEnabled != simInfo.voiceEnabled) return false;
		if (dataEnabled != simInfo.dataEnabled) return false;
		if (embedded != simInfo.embedded) return false;
		if (!Objects.equals(carrierName, simInfo.carrierName)) return false;
		if (!Objects.equals(displayName, simInfo.displayName)) return false;
		if (!Objects.equals(countryIso, simInfo.countryIso)) return false;
		if (!Objects.equals(deviceId, simInfo.deviceId)) return false;
		if (!Objects.equals(trackingAreaCode, simInfo.trackingAreaCode)) return false;
		if (!Objects.equals(simId, simInfo.simId)) return false;
		if (!Objects.equals(simIdRaw, simInfo.simIdRaw)) return false;
		return Objects.equals(iccId, simInfo.iccId);
	}

	@Override
	public int hashCode() {
		// Combines exactly the fields equals compares, null-safely, so equal objects always get
		// equal hashes.
		int result = carrierName != null ? carrierName.hashCode() : 0;
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		result = 31 * result + (countryIso != null ? countryIso.hashCode() : 0);
		result = 31 * result + dataRoaming;
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		result = 31 * result + simSlotIndex;
		result = 31 * result + subscriptionId;
		result = 31 * result + (voiceEnabled ? 1 : 0);
		result = 31 * result + (dataEnabled ? 1 : 0);
		result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
		result = 31 * result + (trackingAreaCode != null ? trackingAreaCode.hashCode() : 0);
		result = 31 * result + (simId != null ? simId.hashCode() : 0);
		result = 31 * result + (simIdRaw != null ? simIdRaw.hashCode() : 0);
		result = 31 * result + (iccId != null ? iccId.hashCode() : 0);
		result = 31 * result + (embedded ? 1 : 0);
		return result;
	}
}
