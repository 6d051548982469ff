package com.tm.monitoring.calllog;

public class CallCounter
{
	private int direction;
	private int missed;

	public CallCounter()
	{
		this.direction = 0;
		this.missed = 0;
	}

	public void setDirection(int mDirection)
	{
		direction = mDirection;
	}

	public void setMissed(int mMissed)
	{
		missed = mMissed;
	}

	public Integer getTotal()
	{
		return direction + missed;
	}
}
