/*
 * Rebuilds a personalization mode from stored JSON, picking the subclass by the type ordinal under
 * key t; null input, a missing key or any other type yields null.
 */
package com.tm.config2;

import com.tm.consent.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModeFactory
{
	public static PersonalizationMode fromJson(final JSONObject json)
	{
		if(json == null || !json.has("t")){
			return null;
		}

		// A t that is not an int is logged and leaves 0, the NONE ordinal, so null is returned.
		int type = 0;
		try {
			type = json.getInt("t");
		}catch (JSONException e){
			Logger.error("c",e.getMessage());
		}

		PersonalizationMode mode = null;
		if(type == PersonalizationMode.ModeType.USER_ONLY.ordinal()){
			mode = new UserOnlyMode();
		} else if(type == PersonalizationMode.ModeType.GROUP.ordinal()){
			mode = new GroupMode();
		} else{
			return null;
		}
		mode.fromJson(json);
		return mode;
	}
}
