/*
 * Converts limits to and from org.json objects for storage. Shared fields are written by
 * serializeLimit and read by createLimit, which builds the subclass from the stored type; the
 * voice and data methods add their own keys on top. Enums are stored by ordinal, so reordering any
 * enum's constants changes how existing stored data is read.
 */
package com.tm.limit;

import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONException;
import org.json.JSONObject;

class LimitSerializer {
	
	/**
	 * Voice and data keys reuse the strings dir and off; each object holds only one limit kind, so
	 * they don't collide.
	 */
	private final String keyDirection = "dir";
	private final String keyFreeUnits = "tf";
	private final String keyTotalUnits = "tn";

	private final String keyLimit = "limit";
	private final String keyOffset = "off";
	
	private final String keyDataDirection = "dir";
	private final String keyConnection = "con";
	private final String keyLimitCount = "lim";
	private final String keyOffsetCount = "off";

	private JSONObject serializeLimit(BaseLimit container) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("type", container.getType().ordinal());
		jsonObject.put("loc", container.getLocation().ordinal());
		jsonObject.put("bs", container.getBillingCycle().ordinal());
		jsonObject.put("startts", container.getPeriodStart());
		// For cycles other than NUMBER_OF_DAYS this writes the computed period length, which is
		// read back into numberOfDays.
		jsonObject.put("numday", container.getNumberOfDays());
		jsonObject.put("id", container.getId());
		jsonObject.put("warnperc", container.getWarningPercentage());
		jsonObject.put("warnreached", container.isWarningReached() ? 1 : 0);
		jsonObject.put("limitreached", container.isLimitReached() ? 1 : 0);
		jsonObject.put("subId", container.getSubscriptionId());
		
		return jsonObject;
	}
	
	private BaseLimit createLimit(JSONObject jsonObject) {
		BaseLimit limit = null;
		// A missing type reads as 0, which is DATA; an ordinal outside the enum throws
		// ArrayIndexOutOfBoundsException, as do the other ordinal lookups.
		BaseLimit.LimitType type = BaseLimit.LimitType.values()[jsonObject.optInt("type", 0)];
		switch (type) {
		case DATA:
			limit = new DataLimit();
			break;
		case VOICE:
			limit = new VoiceLimit();
			break;
		default:
			break;
		}
		
		limit.setLocation(BaseLimit.RoamingScope.values()[jsonObject.optInt("loc", 0)]);
		limit.setBillingCycle(BaseLimit.BillingCycle.values()[jsonObject.optInt("bs", 0)]);
		limit.setPeriodStart(jsonObject.optLong("startts", 0L));
		limit.setNumberOfDays(jsonObject.optInt("numday"));
		limit.setId(jsonObject.optLong("id", 0L));
		// A missing warnperc becomes 0 rather than the field's -1 default; either disables
		// warnings, which need a value above 0.
		limit.setWarningPercentage(jsonObject.optInt("warnperc"));
		limit.setWarningReached(jsonObject.optInt("warnreached", 0) == 1);
		limit.setLimitReached(jsonObject.optInt("limitreached", 0) == 1);
		limit.setSubscriptionId(jsonObject.optInt("subId", -1));
		
		return limit;
	}

	JSONObject serializeVoiceLimit(VoiceLimit container) {
		JSONObject jsonObject = new JSONObject();
		// If serializeLimit throws, the empty object is returned; a later failure returns the
		// object filled so far.
		try {
			jsonObject = serializeLimit(container);
			
			jsonObject.put(keyDirection, container.getCallDirection().ordinal());
			jsonObject.put(keyLimit, container.getLimitMinutes());
			jsonObject.put(keyOffset, container.getOffsetMinutes());
			jsonObject.put(keyFreeUnits, container.getCallCounter().getFirstBlock());
			jsonObject.put(keyTotalUnits, container.getCallCounter().getNextBlock());
		} catch (JSONException e) {
			NetPerformMonitor.reportError(e);
		}
		
		return jsonObject;
	}
	
	VoiceLimit deserializeVoiceLimit(JSONObject serializedObj) {
		// Throws ClassCastException if the stored type is DATA, including when the type key is
		// missing.
		VoiceLimit limit = (VoiceLimit) createLimit(serializedObj);

		limit.setCallDirection(VoiceLimit.CallDirection.values()[serializedObj.optInt(keyDirection, 0)]);
		// A missing minutes limit becomes 0, which isLimitExhausted treats as exhausted, while a
		// missing byte limit in deserializeDataLimit becomes -1.
		limit.setLimitMinutes(serializedObj.optLong(keyLimit, 0L));
		limit.setOffsetMinutes(serializedObj.optLong(keyOffset, 0L));
		limit.getCallCounter().setFirstBlock(serializedObj.optInt(keyFreeUnits, 0));
		limit.getCallCounter().setNextBlock(serializedObj.optInt(keyTotalUnits, 0));
		
		return limit;
	}
	
	JSONObject serializeDataLimit(DataLimit container) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = serializeLimit(container);
			
			jsonObject.put(keyDataDirection, container.getDirection().ordinal());
			jsonObject.put(keyConnection, container.getConnectionType().ordinal());
			jsonObject.put(keyLimitCount, container.getLimitBytes());
			jsonObject.put(keyOffsetCount, container.getOffsetBytes());
		} catch (JSONException e) {
			NetPerformMonitor.reportError(e);
		}
		return jsonObject;	
	}
	
	DataLimit deserializeDataLimit(JSONObject serializedObj) {
		// Throws ClassCastException if the stored type is VOICE.
		DataLimit limit = (DataLimit) createLimit(serializedObj);

		limit.setDirection(DataLimit.TrafficDirection.values()[serializedObj.optInt(keyDataDirection, 0)]);
		limit.setConnectionType(DataLimit.ConnectionType.values()[serializedObj.optInt(keyConnection, 0)]);
		limit.setLimitBytes(serializedObj.optLong(keyLimitCount, -1L));
		limit.setOffsetBytes(serializedObj.optLong(keyOffsetCount, 0L));
		
		return limit;
	}
}
