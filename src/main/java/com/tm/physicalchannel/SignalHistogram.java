package com.tm.physicalchannel;

import com.tm.timeutil.DateUtil;
import com.tm.location.SystemInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Accumulates, per signal level, the seconds spent at that level during one day, the day this
 * instance was created.
 */
public class SignalHistogram
{
	/**
	 * Statistics of the signal. Maps the signal level to the accumulated exposure time
	 */
	HashMap<Integer, Integer> histogram;

	/**
	 * Timestamp of the last update
	 */
	private long lastUpdate;

	private int initialDay;

	public SignalHistogram()
	{
		histogram = new HashMap<>(32);
		initialDay = DateUtil.dayOfYear(SystemInfo.getCurrentTime());
	}

	/**
	 * Add a histogram sample
	 *
	 * @param _signalLevel
	 *            Signal level
	 * @param _exposureTime
	 *            Time of exposition in seconds (one sample equals one second)
	 * @param _timestamp
	 *            current timestamp
	 */
	public void addSample(final int _signalLevel, final int _exposureTime, final long _timestamp)
	{
		final Integer iOld = histogram.get(_signalLevel);

		lastUpdate = _timestamp;

		if (iOld != null)
		{
			final Integer iNew = iOld + _exposureTime;
			histogram.put(_signalLevel, iNew);
		}
		else
		{
			final Integer iNew = _exposureTime;
			histogram.put(_signalLevel, iNew);
		}
	}

	/**
	 * Add a new signal strength sample
	 *
	 * @param _element
	 *            The current element
	 */
	public void addElement(final SignalStrengthHistogramElement _element)
	{
		if (_element == null || _element.getSignalStrength() == null)
		{
			return;
		}

		// Elements ending on another day are dropped, so one instance only covers its creation
		// day. The comparison uses the day of year only, so the same date in a later year counts
		// as the same day.
		if(isNewDay( _element.getEndTime()))
		{
			return;
		}

		Integer signalLevel = _element.getSignalStrength().getSignalLevel();

		if(_element.getSignalStrength().isUnavailable())
		{
			// Unavailable signal is always counted under level -1, whatever level it reports.
			signalLevel = -1;
		}
		final Integer iOld = histogram.get(signalLevel);

		lastUpdate = _element.getEndTime();
		final int cellChange = _element.getDuration();

		if (iOld != null)
		{
			Integer iNew = iOld + cellChange;
			histogram.put(signalLevel, iNew);
		}
		else
		{
			Integer iNew = cellChange;
			histogram.put(signalLevel, iNew);
		}
	}

	/**
	 * Writes dt{last update} and then one e{level|seconds} per level, in HashMap order, which is
	 * unspecified.
	 */
	void appendTo(StringBuilder _message)
	{
		_message.append("dt{").append(DateUtil.describeTimestamp(lastUpdate)).append("}");
		for (Map.Entry<Integer,Integer> e : histogram.entrySet())
		{
			_message.append("e{").append(e.getKey()).append("|").append(e.getValue()).append("}");
		}
	}

	/**
	 * Gets the signal distribution quality code (3 := too little data, 0 or 5 := a single level dominates, 1 := otherwise)
	 * 
	 * @return The signal quality
	 */
	int getQuality()
	{
		// Returns 2 when there is no map, a code the description above does not list.
		if (histogram == null)
		{
			return 2;
		}
		Collection<Integer> vals = histogram.values();
		double dTotalMeasTime = 0.0;
		for (int sampleCount : vals)
		{
			dTotalMeasTime += sampleCount;
		}

		// Fewer than 300 seconds in total counts as too little data.
		if (dTotalMeasTime < 300)
		{
			return 3;
		}
		else
		{
			for (int sampleCount : vals)
			{
				// Example: 960 of 1000 seconds at one level is 96%, so that level dominates. The
				// result is 5 above 1800 seconds in total, otherwise 0.
				if (dTotalMeasTime > 0.0 && sampleCount * 100.0 / dTotalMeasTime > 95.0)
				{
					return (dTotalMeasTime > 1800) ? 5 : 0;
				}
			}
			return 1;
		}
	}

	boolean isNewDay(long tsNow)
	{
		return initialDay != DateUtil.dayOfYear(tsNow);
	}

}
