/*
 * Holds one mutable CDR record with a timestamp, a type, a direction and a value, reachable as
 * public fields or through getters and setters. Equality and hashing use only timestamp, type and
 * dir. Two records that differ only in value are therefore equal and land on the same map key.
 */
package com.tm.monitoring;

/**
 * Container for CDR data.
 */
public final class CdrData
{

	public long timestamp;
	public int type;
	public int dir;
	public int value;

	public CdrData(int pType, int pDir)
	{
		this.type = pType;
		this.dir = pDir;
	}

	public CdrData()
	{
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long pTimestamp)
	{
		this.timestamp = pTimestamp;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int pType)
	{
		this.type = pType;
	}

	public int getDir()
	{
		return dir;
	}

	public void setDir(int pDir)
	{
		this.dir = pDir;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int pValue)
	{
		this.value = pValue;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		CdrData tmCdrData = (CdrData)o;

		return (timestamp == tmCdrData.timestamp && type == tmCdrData.type && dir == tmCdrData.dir);
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, then mixes in
		// type and dir with the usual factor 31.
		int result = (int)(timestamp ^ (timestamp >>> 32));
		result = 31 * result + type;
		result = 31 * result + dir;
		return result;
	}

	@Override
	public String toString()
	{
		return "CDRData{" + "ts=" + timestamp + ", type=" + type + ", dir=" + dir + ", value=" + value + '}';
	}
}
