package com.tm.monitoring;

import com.tm.location.SystemInfo;

/**
 * Notifies a restart of tracing at most once within 30 seconds.
 */
class ThrottledRefresher
{
	private long lastRefresh = 0;

	synchronized void refreshIfStale()
	{
		long now = SystemInfo.getCurrentTime();
		// abs also lets this fire after the clock moves back by more than 30 seconds.
		if (Math.abs(now - lastRefresh) > 30000)
		{
			lastRefresh = now;
			NetPerformMonitor.getEventDispatcher().notifyStart();
		}
	}

	synchronized void flush()
	{
		NetPerformMonitor.getEventDispatcher().notifyStop();
	}
}
