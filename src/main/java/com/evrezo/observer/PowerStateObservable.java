package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PowerStateProvider;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.battery.BatteryStates;

/**
 * Notifies {@link PowerStateListener}s when the device enters or leaves doze or power save mode.
 */
public class PowerStateObservable extends ReceiverObservable<PowerStateListener>
{
	PowerStateObservable(Context context)
	{
		super(context);
		tag += getClass().getName();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || intent.getAction() == null)
		{
			return;
		}

		try
		{
			PowerStateProvider power = RuntimeHub.getPowerProvider();
			switch (intent.getAction())
			{
				case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
					BatteryStates.DozeMode dozeMode = BatteryStates.DozeMode.fromValue(power.isDeviceIdleMode() ? 1 : 0);
					for (PowerStateListener listener : getListeners())
					{
						listener.onDozeMode(dozeMode);
					}
					break;
				case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
					BatteryStates.PowerSaveMode powerSaveMode = BatteryStates.PowerSaveMode.fromValue(power.isPowerSaveMode() ? 1 : 0);
					for (PowerStateListener listener : getListeners())
					{
						listener.onPowerSaveMode(powerSaveMode);
					}
					break;
				default:
					break;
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
		IntentFilter filter = new IntentFilter();
		filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
		registerFilter(filter);
	}

	@Override
	public void stopObserving()
	{
		unregisterReceiver();
	}
}
