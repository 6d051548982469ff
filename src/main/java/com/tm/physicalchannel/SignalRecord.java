/*
 * Holds one signal observation: the timestamp, id, strength and count are set once in the
 * constructor and then only read through getters.
 */
package com.tm.physicalchannel;

import com.tm.timeutil.DateUtil;

public class SignalRecord
{
	/**
	 * The date of this signal
	 */
	private long timestamp;

	/**
	 * The Id
	 */
	private int id;

	/**
	 * The signal strength
	 */
	private int strength;
	/**
	 * The count of this signal altogether
	 */
	private int count;

	public SignalRecord(final long timestamp, final int id, final int strength, final int count)
	{
		super();
		this.timestamp = timestamp;
		this.id = id;
		this.count = count;
		this.strength = strength;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getId()
	{
		return id;
	}

	public int getCount()
	{
		return count;
	}

	public int getStrength()
	{
		return strength;
	}

	/**
	 * Builds a single log line in the fixed order date, id, strength and count, with the timestamp
	 * formatted by DateUtil.formatDateTime.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Date: ");
		sb.append(DateUtil.formatDateTime(timestamp));
		sb.append(" id: ");
		sb.append(id);
		sb.append(" strength: ");
		sb.append(strength);
		sb.append(" count: ");
		sb.append(count);
		return sb.toString();
	}
}
