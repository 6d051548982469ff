/*
 * Holds two parallel long arrays of fixed capacity plus a count of valid entries. The getters hand
 * out the arrays themselves, so callers fill them directly.
 */
package com.tm.net.probe;

public final class SampleBuffer {
	
	private long[] firstValues;
	private long[] secondValues;
	private int size;
	
	public SampleBuffer(int capacity) {
		firstValues = new long[capacity];
		secondValues = new long[capacity];
	}

	public long[] getFirstValues() {
		return firstValues;
	}

	public long[] getSecondValues() {
		return secondValues;
	}

	public int getSize() {
		return size;
	}

	public SampleBuffer setSize(int size) {
		this.size = size;
		return this;
	}
	
}
