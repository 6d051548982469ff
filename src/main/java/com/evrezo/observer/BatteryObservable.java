package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.NetPerformMonitor;

/**
 * Forwards the battery status broadcasts to {@link BatteryListener}s.
 */
public class BatteryObservable extends ReceiverObservable<BatteryListener>
{
	BatteryObservable(Context context)
	{
		super(context);
		tag += getClass().getName();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
		{
			return;
		}

		try
		{
			for (BatteryListener listener : getListeners())
			{
				listener.onBatteryChanged(intent);
			}
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	public void startObserving()
	{
		registerFilter(new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void stopObserving()
	{
		unregisterReceiver();
	}
}
