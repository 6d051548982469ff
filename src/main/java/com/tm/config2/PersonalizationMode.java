/*
 * Base for personalization modes: holds type, creation time, state, a regenerate flag and three y
 * flags, and turns them into and out of JSON under short keys and into a braced description
 * string. Subclasses fix the type in their constructor and add description fields through
 * appendExtras. Two modes are equal when type and timestamp match, so a mode read back from its
 * own JSON equals the one that wrote it.
 */
package com.tm.config2;

import com.tm.timeutil.DateUtil;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersonalizationMode
{
	/**
	 * Ordinals are what is stored and printed, and ModeFactory matches on them, so constants of
	 * both enums must keep their order.
	 */
	public enum ModeType
	{
		NONE, USER_ONLY, GROUP
	}

	public enum ModeState
	{
		OFF_MANUAL, OFF_REMOTE, ON, UPDATED
	}

	public ModeType type = ModeType.NONE;
	private long timestamp = 0;
	public ModeState state = ModeState.OFF_MANUAL;
	/**
	 * Whether random ids are reset when the mode is switched off; written as res 1 only when set.
	 */
	boolean resEnabled = false;

	public boolean y2Enabled = false;
	public boolean y1Enabled = false;
	public boolean y3Enabled = false;

	public String pendingData = "";

	private String tsKey = "ts";
	private String y1Key = "y1";
	private String y2Key = "y2";
	private String y3Key = "y3";

	private String stateKey = "s";
	private String resKey = "res";

	PersonalizationMode()
	{
		timestamp = SystemInfo.getCurrentTime();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PersonalizationMode)
		{
			PersonalizationMode other = (PersonalizationMode)obj;

			return other.timestamp == timestamp && other.type == type;
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		int result = type.hashCode();

		result = 31 * result + (int)(timestamp ^ (timestamp >>> 32)) ;

		return result;
	}

	/**
	 * False flags are left out rather than written as 0, so fromJson keeps a field's current value
	 * when its key is absent.
	 */
	JSONObject toJson()
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put("t", type.ordinal());
			json.put(tsKey, timestamp);

			json.put(stateKey, state.ordinal());

			if(resEnabled)
				json.put(resKey, 1);

			if (y2Enabled)
				json.put(y2Key, 1);
			if (y1Enabled)
				json.put(y1Key, 1);
			if (y3Enabled)
				json.put(y3Key, 1);
		}
		catch(JSONException e)
		{
			NetPerformMonitor.reportError(e);
		}

		return json;
	}

	void fromJson(JSONObject modeJson)
	{
		try
		{
			if(modeJson.has("t")){
				type = ModeType.values()[modeJson.getInt("t")];
			}
			if (modeJson.has(tsKey))
			{
				timestamp = modeJson.getLong((tsKey));
			}

			if (modeJson.has(y2Key))
			{
				// Any value other than 1 turns the flag off.
				y2Enabled = (modeJson.getInt(y2Key) == 1);
			}
			if (modeJson.has(y1Key))
			{
				y1Enabled = (modeJson.getInt(y1Key) == 1);
			}
			if (modeJson.has(y3Key))
			{
				y3Enabled = (modeJson.getInt(y3Key) == 1);
			}
			if(modeJson.has(stateKey))
			{
				state = ModeState.values()[modeJson.getInt(stateKey)];
			}
			if(modeJson.has(resKey))
				resEnabled = (modeJson.getInt(resKey) == 1);
		}
		catch(JSONException e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	final String describe()
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{");
			sb.append("v{");
			// The description reports version 3 whatever the stored data holds.
			int latestSupportedJsonMapperVersion = 3;
			sb.append(latestSupportedJsonMapperVersion );
			sb.append("}");
			sb.append("acTs{");
			sb.append(DateUtil.formatTimestamp(new Date(timestamp)));
			sb.append("}");
			sb.append("type{");
			sb.append(type.ordinal());
			sb.append("}");
			sb.append("y1En{");
			sb.append((y1Enabled ? 1: 0));
			sb.append("}");
			sb.append("y2En{");
			sb.append((y2Enabled ? 1: 0));
			sb.append("}");
			sb.append("y3En{");
			sb.append((y3Enabled ? 1: 0));
			sb.append("}");
			sb.append("state{");
			sb.append(state.ordinal());
			sb.append("}");
			sb.append("res{");
			sb.append((resEnabled ? 1: 0));
			sb.append("}");

			// Subclass fields go last inside the mode's braces, for example ...res{0}fmtId{abc}}.
			appendExtras(sb);

		sb.append("}");

		return sb.toString();
	}

	protected abstract void appendExtras(StringBuilder sb);
}
