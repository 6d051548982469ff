/*
 * Adds up received and sent bytes for wifi and mobile interfaces. -1 means nothing has been added
 * yet, and the getters report that as 0.
 */
package com.tm.network2;

public class TrafficCounters {
	public long wifiRx;
	public long wifiTx;
	public long mobileRx;
	public long mobileTx;


	public TrafficCounters() {
		reset();
	}


	public void reset() {
		wifiRx = -1L;
		wifiTx = -1L;
		mobileRx = -1L;
		mobileTx = -1L;
	}


	public void addWifi(long rxb, long txb) {
		// Negative inputs are ignored. The first valid value replaces -1 and later ones add to it:
		// addWifi(100, 50) followed by addWifi(20, -1) gives rx 120 and tx 50.
		if (rxb >= 0L) wifiRx = (wifiRx >= 0L) ? (wifiRx + rxb) : rxb;
		if (txb >= 0L) wifiTx = (wifiTx >= 0L) ? (wifiTx + txb) : txb;
	}


	public void addMobile(long rxb, long txb) {
		if (rxb >= 0L) mobileRx = (mobileRx >= 0L) ? (mobileRx + rxb) : rxb;
		if (txb >= 0L) mobileTx = (mobileTx >= 0L) ? (mobileTx + txb) : txb;
	}


	public long getWifiRx() {
		return (wifiRx < 0L) ? 0L : wifiRx;
	}


	public long getWifiTx() {
		return (wifiTx < 0L) ? 0L : wifiTx;
	}


	public long getMobileRx() {
		return (mobileRx < 0L) ? 0L : mobileRx;
	}


	public long getMobileTx() {
		return (mobileTx < 0L) ? 0L : mobileTx;
	}


	/**
	 * Adds the clamped values, so a side that was never set counts as 0.
	 */
	public long getTotalRx() {
		return getWifiRx() + getMobileRx();
	}


	public long getTotalTx() {
		return getWifiTx() + getMobileTx();
	}


}
