/*
 * Group-type personalization mode that adds an optional format id to the base mode's JSON form and
 * description; an empty id is left out of both.
 */
package com.tm.config2;

import android.text.TextUtils;

import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMode extends PersonalizationMode
{
	private String formatId = "";

	public GroupMode()
	{
		type = ModeType.GROUP;
	}

	@Override
	JSONObject toJson()
	{
		JSONObject json = super.toJson();

		try
		{
			if(!TextUtils.isEmpty(formatId))
				json.put("fmtId", formatId);
		}
		catch (JSONException e)
		{
			NetPerformMonitor.reportError(e);
		}

		return json;
	}

	@Override
	public void fromJson(JSONObject json)
	{
		super.fromJson(json);

		try
		{
			// A missing key keeps the current value, so a stored group mode without an id reads
			// back with an empty one.
			if (json.has("fmtId"))
			{
				formatId = json.getString("fmtId");
			}
		}
		catch (JSONException e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	protected final void appendExtras(final StringBuilder sb)
	{
		if(sb == null){
			return;
		}

		if(!TextUtils.isEmpty(formatId))
		{
			sb.append("fmtId{");
			sb.append(formatId);
			sb.append("}");
		}
	}
}
