package com.tm.limit;

import com.tm.monitoring.usage.BillingIncrement;

public class VoiceLimit extends BaseLimit {

	public enum CallDirection {
		MO, MT, SUMOF
	}

	private CallDirection callDirection = CallDirection.MO;
	private BillingIncrement callCounter = new BillingIncrement();
	private long limitMinutes = -1L;
	private long offsetMinutes = 0;

	public VoiceLimit() {
		super(BaseLimit.LimitType.VOICE);
	}

	@Override
	public boolean isLimitExhausted() {
		return limitMinutes <= 0L;
	}

	public BillingIncrement getCallCounter() {
		return callCounter;
	}

	public long getLimitMinutes() {
		return limitMinutes;
	}

	/**
	 * Defines the minutes limit for these calls.
	 * 
	 * @param limitDurationMin limit in minutes
	 */
	public void setLimitMinutes(long limitDurationMin) {
		this.limitMinutes = limitDurationMin;
	}

	public long getRemainingMinutes() {
		return Math.max(limitMinutes - offsetMinutes, 0L);
	}

	public CallDirection getCallDirection() {
		return callDirection;
	}

	/**
	 * Defines the call direction for this limit.
	 * 
	 * @param directionType {@link CallDirection}
	 */
	public void setCallDirection(CallDirection directionType) {
		this.callDirection = directionType;
	}

	public long getOffsetMinutes() {
		return offsetMinutes;
	}

	/**
	 * Defines the offset in minutes to adjust the limit.
	 * 
	 * @param limitOffsetMin offset in minutes
	 */
	public void setOffsetMinutes(long limitOffsetMin) {
		this.offsetMinutes = limitOffsetMin;
	}

	@Override
	public void resetUsage() {
		offsetMinutes = 0;	
	}
}
