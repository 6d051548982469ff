package com.tm.service.usage;

/**
 * Entry class to store RX and TX traffic for mobile and Wi-Fi.
 */
public class TrafficCounts {

	/**
	 * Plain holder; all four counters start at 0.
	 */
	public long	mobileRx;
	public long	mobileTx;
	public long	wifiRx;
	public long	wifiTx;

}
