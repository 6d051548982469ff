package com.tm.service;

import com.tm.network.NetworkTypes;

public class TrafficKey {
	public long					startTime	= 0;
	public int					type		= NetworkTypes.NetworkType2.UNKNOWN.getCode();
	public boolean		isMobile	= false;
	public long					totalBytes	= 0;

	/**
	 * Hashing code
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode()
	{
		// Folds the 64-bit start time into an int, then mixes in type and isMobile. totalBytes is
		// left out to match equals.
		int result = (int) (startTime ^ (startTime >>> 32));
		result = 31 * result + type;
		result = 31 * result + ( isMobile ? 1 : 0 );
		return result;
	}

	/**
	 * Determines whether two TrafficKeys have the same values or not.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof TrafficKey)) {
			return false;
		}

		TrafficKey key = (TrafficKey) object;
		return key.startTime == startTime && key.type == type && key.isMobile == isMobile;
	}

	/**
	 * Adds the traffic of another TrafficKey to this TrafficKey.
	 * 
	 * @param key
	 *            key to retrieve traffic data from.
	 */
	void add(TrafficKey key)
	{
		// Sums bytes without checking that the keys are equal.
		totalBytes += key.totalBytes;
	}
}
