/*
 * Takes a snapshot of an Android ServiceState for JSON reporting. The constructor records the
 * current time, then works out the NR state through reflection and falls back to toString markers.
 * On API 28 and newer it reads the channel number and cell bandwidths. It extracts further fields
 * from toString, using key names that differ below API 29. The accessors return "", false or -1
 * when no ServiceState is held. writeJson writes nothing in that case and otherwise writes short
 * keys, leaving out nullable fields that are null.
 */
package com.tm.qos;

import android.os.Build;
import android.telephony.ServiceState;

import com.tm.consent.StringFieldExtractor;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

import java.lang.reflect.Method;

public class ServiceStateInfo implements JsonWritable
{
	private Integer dataRegState;
	/**
	 * These fields are filled by parseFields and may end up null; writeJson then leaves out their
	 * keys.
	 */
	private Boolean carrierAggregation;
	private String voiceRoamingType;
	private String dataRoamingType;
	private Integer lteEarfcnRsrpBoost;
	/**
	 * True only on API 28 and newer when more than one cell bandwidth is reported.
	 */
	private Boolean caBandwidth;

	private ServiceState serviceState;
	/**
	 * Stays -1 below API 28, yet writeJson always writes it under "chan".
	 */
	private int channelNumber;
	long timestamp;

	NrState networkType;

	/**
	 * The no-argument form leaves serviceState null, so writeJson writes nothing for such an
	 * instance.
	 */
	public ServiceStateInfo()
	{
		carrierAggregation = false;
		voiceRoamingType = "";
		dataRoamingType = "";
		lteEarfcnRsrpBoost = -1;
		channelNumber = -1;

		networkType = NrState.UNKNOWN;
	}

	public ServiceStateInfo(final ServiceState _serviceState)
	{
		this();
		timestamp = SystemInfo.getCurrentTime();
		serviceState = _serviceState;
		networkType = detectNrState(_serviceState);
		if (Build.VERSION.SDK_INT >= 28)
		{
			channelNumber = _serviceState.getChannelNumber();
		}
		// Overwrites the defaults set by this() with whatever the extractor finds in the platform
		// string.
		parseFields(_serviceState.toString());
		caBandwidth = hasMultipleBandwidths(_serviceState);
	}

	/**
	 * The fresh ServiceState is forced to state -1, so getState returns -1 while hasServiceState
	 * is true and writeJson still writes all of its keys.
	 */
	public static ServiceStateInfo createDefault()
	{
		ServiceState state = new ServiceState();
		state.setState(-1);
		return new ServiceStateInfo(state);
	}

	public ServiceState getServiceState()
	{
		return serviceState;
	}

	public boolean hasServiceState()
	{
		return serviceState != null;
	}

	public int getState()
	{
		return getStateOrDefault(-1);
	}

	public int getStateOrDefault(final int _defValue)
	{
		if (serviceState == null)
		{
			return _defValue;
		}
		else
		{
			return serviceState.getState();
		}
	}

	public String getOperatorNumeric()
	{
		if (serviceState == null)
		{
			return "";
		}
		else
		{
			return serviceState.getOperatorNumeric();
		}
	}

	public String getOperatorName()
	{
		if (serviceState == null)
		{
			return "";
		}
		else
		{
			return serviceState.getOperatorAlphaLong();
		}
	}

	public boolean isManualSelection()
	{
		if (serviceState == null)
		{
			return false;
		}
		else
		{
			return serviceState.getIsManualSelection();
		}
	}

	public boolean isRoaming()
	{
		if (serviceState == null)
		{
			return false;
		}
		else
		{
			return serviceState.getRoaming();
		}
	}

	public NrState getNetworkType()
	{
		return networkType;
	}

	/**
	 * Below API 29 the keys carry an "m" prefix, for example "mDataRoamingType" rather than
	 * "dataRoamingType".
	 */
	private void parseFields(final String _str)
	{
		dataRegState = StringFieldExtractor.getInteger("mDataRegState", _str);
		if (Build.VERSION.SDK_INT < 29)
		{
			carrierAggregation = StringFieldExtractor.getBoolean("mIsUsingCarrierAggregation", _str);
			voiceRoamingType = StringFieldExtractor.getString("mVoiceRoamingType", _str);
			dataRoamingType = StringFieldExtractor.getString("mDataRoamingType", _str);
			lteEarfcnRsrpBoost = StringFieldExtractor.getInteger("mLteEarfcnRsrpBoost", _str);
		}
		else
		{
			carrierAggregation = StringFieldExtractor.getBoolean("isUsingCarrierAggregation", _str);
			voiceRoamingType = StringFieldExtractor.getString("voiceRoamingType", _str);
			dataRoamingType = StringFieldExtractor.getString("dataRoamingType", _str);
			lteEarfcnRsrpBoost = StringFieldExtractor.getInteger("LteEarfcnRsrpBoost", _str);
		}
	}

	/**
	 * Gets whether the service state reports more than one cell bandwidth
	 * 
	 * @param s service state
	 * @return true if more than one cell bandwidth is reported
	 */

	static boolean hasMultipleBandwidths(final ServiceState s)
	{
		if (Build.VERSION.SDK_INT >= 28)
		{
			return (s.getCellBandwidths().length > 1);
		}
		else
		{
			return false;
		}
	}

	@Override
	public void writeJson(final JsonBuilder _message)
	{
		if (serviceState == null)
		{
			return;
		}

		// Because of the early return above, "val" is always written as true.
		_message
				.putInt("sval", getState())
				.putBoolean("val", hasServiceState())
				.putEncodedLong("ts", timestamp)
				.putString("on", getOperatorNumeric())
				.putString("oa", getOperatorName())
				.putBoolean("ms", isManualSelection())
				.putBoolean("roa", isRoaming())
				.putInt("nrstate", networkType.getValue());

		if (carrierAggregation != null)
		{
			_message.putBoolean("ca", carrierAggregation);
		}

		if (caBandwidth != null)
		{
			_message.putBoolean("caBw", caBandwidth);
		}
		if (voiceRoamingType != null)
		{
			_message.putString("vroa", voiceRoamingType);
		}
		if (dataRoamingType != null)
		{
			_message.putString("droa", dataRoamingType);
		}
		if (lteEarfcnRsrpBoost != null)
		{
			_message.putInt("arfc", lteEarfcnRsrpBoost);
		}

		_message.putInt("chan", channelNumber);

		if (serviceState != null)
		{
			_message.putString("toString", serviceState.toString());
		}
	}

	/**
	 * fromValue maps any value that is not listed, including -2, to UNKNOWN.
	 */
	public enum NrState
	{
		UNKNOWN(-2),
		NONE(-1),
		RESTRICTED(1),
		NOT_RESTRICTED(2),
		CONNECTED(3);

		private final int value;

		// Constructor
		NrState(int _value)
		{
			value = _value;
		}

		// Getter method to access the value of the enum constant
		public int getValue()
		{
			return value;
		}

		public static NrState fromValue(int _value) {
			switch (_value)
			{
				case -1:
					return NONE;
				case 1:
					return RESTRICTED;
				case 2:
					return NOT_RESTRICTED;
				case 3:
					return CONNECTED;
				default:
					return UNKNOWN;
			}
		}

	}

	/**
	 * getDeclaredMethods sees only methods declared on the runtime class itself, and the first one
	 * named getNrStatus or getNrState is invoked. If neither is found, the call fails (the error
	 * is reported), or the call returns -2, the string markers are checked, CONNECTED first and
	 * then NOT_RESTRICTED.
	 */
	private NrState detectNrState(ServiceState _serviceState)
	{
		int nrStatus = NrState.UNKNOWN.getValue();

		try {
			Class<?> c = Class.forName(_serviceState.getClass().getName());
			Method[] ms = c.getDeclaredMethods();
			for (Method m : ms) {
				if (m.getName().equals("getNrStatus") || m.getName().equals("getNrState")) {
					m.setAccessible(true);
					nrStatus = (Integer) m.invoke(_serviceState);
					break;
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}

		if (nrStatus == NrState.UNKNOWN.getValue()) {
			// fall back to the string representation of the service state
			if (isNrConnected(_serviceState.toString())) {
				return NrState.CONNECTED;
			}
		}
		if (nrStatus == NrState.UNKNOWN.getValue()) {
			if (isNrNotRestricted(_serviceState.toString())) {
				return NrState.NOT_RESTRICTED;
			}
		}

		return NrState.fromValue(nrStatus);
	}

	static boolean isNrConnected(final String _stateString)
	{
		// Because && binds tighter than ||, "EnDc=true" counts only when "5G Allocated=true" is
		// also present, while either of the first two markers is enough on its own.
		return _stateString.contains("nrState=CONNECTED") ||
				_stateString.contains("nsaState=5") ||
				_stateString.contains("EnDc=true") && _stateString.contains("5G Allocated=true");
	}

	static boolean isNrNotRestricted(final String _stateString)
	{
		return _stateString.contains("nrState=NOT_RESTRICTED");
	}

}
