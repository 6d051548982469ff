package com.tm.t.signal;

import android.telephony.CellInfo;
import android.telephony.SignalStrength;

import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.g.network.ServiceTypeResolver;
import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.network.NetworkTypeDetails;
import com.tm.network2.CellOperatorInfo;

import java.util.HashSet;

/**
 * Base wrapper for the signal strength of a cell.
 */
public abstract class SignalStrengthInfo {
	/**
	 * GSM and WCDMA share the "sg" key. These strings are report keys.
	 */
	enum SignalTag {
		UNKNOWN("na"), GSM("sg"), WCDMA("sg"), LTE("LTEsig2"), CDMA("s1"), NR("NRsig"), TDSCDMA("TDSCDMAsig");

		private String tag;

		SignalTag(String tag) {
			this.tag = tag;
		}

		String getTag() {
			return tag;
		}
	}

	/**
	 * Stays -1 until setTimestamp is called. The factory calls it on API 30 and up.
	 */
	private long timestamp = -1;
	private final long createdAt;

	private final NetworkTypeDetails networkType;
	private CellOperatorInfo operatorInfo;
	private final String description;
	private HashSet<DataType> serviceTypes = new HashSet<>();

	/**
	 * @param networkType The network type.
	 * @param description Description of the information.
	 */
	SignalStrengthInfo(NetworkTypeDetails networkType, String description) {
		this.networkType = networkType;
		this.description = description;
		serviceTypes.add(DataType.UNKNOWN);
		// Taken when this object is built, so it marks the wrapping time, not the OS reading time.
		createdAt = SystemInfo.getCurrentTime();
		operatorInfo = NetworkUtils.getNetworkCellInfo();
		// Operator info and service types are captured once here. A later setOperatorInfo does not
		// recompute serviceTypes.
		serviceTypes = ServiceTypeResolver.getServiceTypes(operatorInfo);
	}

	/**
	 * @param cellInfo Cell info from the system.
	 * 
	 * @return The signal strength of the cell
	 */
	public static SignalStrengthInfo fromCellInfo(CellInfo cellInfo) {
		return SignalStrengthFactory.createFromCellInfo(cellInfo);
	}

	/**
	 * Placeholder for the current network type without a signal value
	 * 
	 * @return The placeholder signal strength
	 */
	public static SignalStrengthInfo fromCurrent() {
		return SignalStrengthFactory.createCurrent();
	}

	/**
	 * Signal strength of the currently connected cell
	 * 
	 * @param sig SignalStrength of the cell.
	 * 
	 * @return The signal strength of the cell
	 */
	public static SignalStrengthInfo fromSignalStrength(SignalStrength sig) {
		return SignalStrengthFactory.create(sig);
	}

	public void setOperatorInfo(CellOperatorInfo networkOperatorInfo) {
		operatorInfo = networkOperatorInfo;
	}

	public CellOperatorInfo getOperatorInfo() {
		return operatorInfo;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setTimestamp(long timestampOs) {
		timestamp = timestampOs;
	}

	public NetworkTypeDetails getNetworkType() {
		return networkType;
	}

	public JsonBuilder toReportData() {
		JsonBuilder json = new JsonBuilder();
		json.putJsonObject("rosig", fillReport());
		return json;
	}

	JsonBuilder fillReport() {
		JsonBuilder json = new JsonBuilder();
		// "ts" is written encoded, and "tsOs" is -1 when there is no OS timestamp. Subclasses
		// append their tags to this object.
		json.putEncodedLong("ts", createdAt).putLong("tsOs", timestamp)
				.putInt("nwt", networkType.getTypeInt()).putInt("ntraw", networkType.getTypeIntRaw())
				.putString("tostring", description);
		return json;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Returns the held set itself, so a caller's changes affect supportsService.
	 */
	public HashSet<DataType> getServiceTypes() {
		return serviceTypes;
	}

	/**
	 * Check if the given service type is supported currently.
	 * 
	 * @param serviceType Type of the service.
	 * @return If in service.
	 */
	public boolean supportsService(DataType serviceType) {
		return serviceTypes.contains(serviceType);
	}

	/**
	 * @return True if the signal strength is unavailable
	 */
	public abstract boolean isUnavailable();

	/**
	 * @return the signal strength in dBm, 99 if unknown
	 */
	public abstract int getSignalLevel();
}
