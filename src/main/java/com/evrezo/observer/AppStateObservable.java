package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.NetPerformMonitor;

/**
 * Notifies {@link IntentListener}s when an application is installed or removed.
 */
public class AppStateObservable extends ReceiverObservable<IntentListener>
{
	AppStateObservable(Context context)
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
			switch (intent.getAction())
			{
				case Intent.ACTION_PACKAGE_ADDED:
					for (IntentListener listener : getListeners())
					{
						listener.onPackageAdded(intent);
					}
					break;
				case Intent.ACTION_PACKAGE_REMOVED:
					for (IntentListener listener : getListeners())
					{
						listener.onPackageRemoved(intent);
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
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerFilter(filter);
	}

	@Override
	public void stopObserving()
	{
		unregisterReceiver();
	}
}
