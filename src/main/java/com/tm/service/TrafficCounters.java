package com.tm.service;

/**
 * Public mobile and Wi-Fi byte counters. The methods below work field by field and ignore a null
 * argument.
 */
public class TrafficCounters {

	public long					mobileRx	= 0;
	public long					mobileTx	= 0;

	public long					wifiRx		= 0;
	public long					wifiTx		= 0;
	
	/**
	 * Copies the traffic data of the given entry into this entry.
	 * 
	 * @param entry
	 *            the entry to copy traffic data from
	 */
	public void copyFrom(TrafficCounters entry)
	{
		if (entry == null) {
			return;
		}

		mobileRx = entry.mobileRx;
		mobileTx = entry.mobileTx;

		wifiRx = entry.wifiRx;
		wifiTx = entry.wifiTx;

	}

	/**
	 * Adds traffic data of the given entry to this entry.
	 * 
	 * @param entry
	 *            the entry to get traffic data to add from
	 */
	public void add(TrafficCounters entry)
	{
		if (entry == null) {
			return;
		}

		mobileRx += entry.mobileRx;
		mobileTx += entry.mobileTx;

		wifiRx += entry.wifiRx;
		wifiTx += entry.wifiTx;
		
	}

	/**
	 * Subtracts traffic data of the given entry from this entry.
	 * 
	 * @param entry
	 *            the entry to get traffic data to subtract from
	 */
	public void subtract(TrafficCounters entry)
	{
		// No clamping: subtracting a larger entry leaves negative counters.
		if (entry == null) {
			return;
		}

		mobileRx -= entry.mobileRx;
		mobileTx -= entry.mobileTx;

		wifiRx -= entry.wifiRx;
		wifiTx -= entry.wifiTx;

	}
}
