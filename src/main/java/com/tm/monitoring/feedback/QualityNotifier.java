/*
 * Hands a quality result to each registered listener that also implements the quality callback, on
 * the task executor, then empties the list so each listener is told at most once.
 */
package com.tm.monitoring.feedback;

import com.tm.concurrent.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class QualityNotifier
{
	private List<SpeedTestRequester.ResultListener> listeners = new ArrayList<>();

	public QualityNotifier() {}

	public synchronized void notifyQuality(final QualityData quality)
	{
		TaskExecutor.getInstance().execute(() ->
		{
			for (SpeedTestRequester.ResultListener l : listeners)
			{
				if (l instanceof SpeedTestRequester.QualityListener)
				{
					((SpeedTestRequester.QualityListener)l).onQuality(quality);
				}
			}
			clearListeners();
		});
	}

	private void clearListeners()
	{
		listeners.clear();
	}
}
