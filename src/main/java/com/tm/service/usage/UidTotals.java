/*
 * Keeps per-uid running RX/TX totals split into mobile and Wi-Fi, built from traffic entries,
 * blocks or other totals. Subtraction can go negative, and clampNonNegative floors the result at
 * zero.
 */
package com.tm.service.usage;

public class UidTotals {

	private final int uid;
	private final boolean isDebug;

	private long mobileRx = 0;
	private long mobileTx = 0;

	private long wifiRx = 0;
	private long wifiTx = 0;

	private boolean uninstalled;

	public UidTotals(int uid, boolean isDebug, boolean isUninstalled)
	{
		this.uid = uid;
		this.isDebug = isDebug;
		uninstalled = isUninstalled;
	}

	public int getUid()
	{
		return uid;
	}

	void addEntry(TrafficEntry trafficEntry)
	{

		// getRxBytes and getTxBytes floor negative entry sums at 0, so such an entry adds nothing.
		if (trafficEntry.isMobile) {
			mobileRx += trafficEntry.getRxBytes();
			mobileTx += trafficEntry.getTxBytes();
		} else {
			wifiRx += trafficEntry.getRxBytes();
			wifiTx += trafficEntry.getTxBytes();
		}

	}

	/**
	 * Copies only the four counters; uid, isDebug and uninstalled keep this object's values.
	 */
	public void copyFrom(UidTotals sum)
	{
		this.mobileRx = sum.mobileRx;
		this.mobileTx = sum.mobileTx;
		this.wifiRx = sum.wifiRx;
		this.wifiTx = sum.wifiTx;
	}

	void add(UidTotals sum)
	{
		this.mobileRx += sum.mobileRx;
		this.mobileTx += sum.mobileTx;
		this.wifiRx += sum.wifiRx;
		this.wifiTx += sum.wifiTx;
	}

	void subtract(UidTotals sum)
	{
		this.mobileRx -= sum.mobileRx;
		this.mobileTx -= sum.mobileTx;
		this.wifiRx -= sum.wifiRx;
		this.wifiTx -= sum.wifiTx;
	}

	void addBlock(TrafficBlock block)
	{
		this.mobileRx += block.mobileRx;
		this.mobileTx += block.mobileTx;
		this.wifiRx += block.wifiRx;
		this.wifiTx += block.wifiTx;
	}

	/**
	 * For example, 100 minus 150 mobile RX leaves -50, which is reset here to 0.
	 */
	void clampNonNegative()
	{
		if (this.mobileRx < 0) {
			this.mobileRx = 0;
		}
		if (this.mobileTx < 0) {
			this.mobileTx = 0;
		}
		if (this.wifiRx < 0) {
			this.wifiRx = 0;
		}
		if (this.wifiTx < 0) {
			this.wifiTx = 0;
		}
	}

}
