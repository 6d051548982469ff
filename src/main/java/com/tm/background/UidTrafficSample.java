/*
 * Holds one uid's cumulative rx and tx byte counts at a timestamp, together with an importance
 * value.
 */
package com.tm.background;

class UidTrafficSample {
    long timestamp;
	long rxBytes;
	long txBytes;
    int uid;
    int importance;

	UidTrafficSample(long timestamp, int uid, int importance, long rxBytes, long txBytes) {
		this.timestamp = timestamp;
		this.uid = uid;
        this.importance = importance;
		this.rxBytes = rxBytes;
		this.txBytes = txBytes;
	}
}
