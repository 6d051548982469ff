package com.tm.limit;

import com.tm.timeutil.DateUtil;

import java.util.Calendar;
import java.util.Random;

/**
 * Common state of a usage limit. The period covers whole days from periodStart to the last
 * millisecond of the last day. The reached flags are persisted with the limit, so one crossing is
 * reported only once.
 */
public abstract class BaseLimit {

	public enum RoamingScope {
		TOTAL, NON_ROAMING, ROAMING
	}

	public enum BillingCycle {
		NUMBER_OF_DAYS, MONTH, WEEK, DISABLED
	}

	public enum LimitType {
		DATA, VOICE
	}

	private LimitType type;
	private long periodStart;
	private int numberOfDays;
	/**
	 * -1 is also the default used when a stored limit has no subId.
	 */
	private int subscriptionId = -1;

	private RoamingScope location = RoamingScope.NON_ROAMING;
	private BillingCycle billingCycle = BillingCycle.MONTH;

	/**
	 * Warnings are only evaluated when this is above 0, so -1 and 0 both turn them off.
	 */
	private int warningPercentage = -1;
	private boolean warningReached = false;
	private boolean limitReached = false;

	/**
	 * The random id is overwritten when a limit is loaded from storage.
	 */
	private long id = new Random().nextLong();

	public BaseLimit(LimitType type) {
		this.type = type;
	}

	public LimitType getType() {
		return type;
	}

	public long getPeriodStart() {
		return periodStart;
	}

	public abstract boolean isLimitExhausted();

	public abstract void resetUsage();

	/**
	 * Sets the date up when this limit applies. The time will be set to the start of the day.
	 * 
	 * @param startDayTs date as time in ms
	 */
	public void setPeriodStart(long startDayTs) {
		this.periodStart = DateUtil.startOfDay(startDayTs);
	}

	/**
	 * Calculates the end based on the current set period start.
	 * 
	 * @return end date in ms
	 */
	public long getPeriodEnd() {
		// The end is inclusive at 23:59:59.999. For example, a MONTH start of 15 March ends on 14
		// April, and a WEEK start on Monday ends on the following Sunday. DISABLED falls into the
		// day-count branch.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(periodStart);

		if (billingCycle == BillingCycle.MONTH) {
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.DAY_OF_YEAR, -1);
		} else if (billingCycle == BillingCycle.WEEK) {
			calendar.add(Calendar.DAY_OF_YEAR, 6);
		} else {
			// For example, numberOfDays 10 starting on the 1st ends on the 10th.
			calendar.add(Calendar.DAY_OF_YEAR, numberOfDays - 1);
		}

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);

		return calendar.getTimeInMillis();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public RoamingScope getLocation() {
		return location;
	}

	public void setLocation(RoamingScope locationType) {
		this.location = locationType;
	}

	/**
	 * Returns the number of days in the billing cycle period.
	 * 
	 * @return number of days
	 */
	public int getNumberOfDays() {
		if (billingCycle == BillingCycle.NUMBER_OF_DAYS) {
			return numberOfDays;
		}
		// The span is one millisecond short of whole days, so rounding is needed. For example, 15
		// March to 14 April is 2591999999 ms, which rounds to 30. Rounding also absorbs a one-hour
		// daylight-saving shift.
		return Math.round((getPeriodEnd() - periodStart) / 86400000.0f);
	}

	/**
	 * Only valid for billing cycle NUMBER_OF_DAYS.
	 * 
	 * @param numberOfDays length of the billing period in days
	 */
	public void setNumberOfDays(int numberOfDays) {
		this.numberOfDays = numberOfDays;
	}

	public int getWarningPercentage() {
		return warningPercentage;
	}

	public void setWarningPercentage(int warningPercentage) {
		this.warningPercentage = warningPercentage;
	}

	public BillingCycle getBillingCycle() {
		return billingCycle;
	}

	public void setBillingCycle(BillingCycle billingCycle) {
		this.billingCycle = billingCycle;
	}

	public boolean isWarningReached() {
		return warningReached;
	}

	public void setWarningReached(boolean warningReached) {
		this.warningReached = warningReached;
	}

	public boolean isLimitReached() {
		return limitReached;
	}

	public void setLimitReached(boolean limitReached) {
		this.limitReached = limitReached;
	}

	public int getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(int subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
