/*
 * Relays data saver changes to Refreshable listeners: startObserving registers for the
 * background-restriction broadcast, onReceive calls refresh on each listener when that broadcast
 * arrives, and stopObserving unregisters.
 */
package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tm.monitoring.NetPerformMonitor;

public class DataSaverReceiver extends ReceiverObservable<Refreshable>
{

	DataSaverReceiver(Context context)
	{
		super(context);
		// Appends the runtime class name to the tag inherited from ReceiverObservable.
		tag += getClass().getName();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		try
		{
			// A null action makes the string switch below throw, which the catch passes to
			// reportError.
			String action = intent.getAction();
			// notify the refreshable listeners if the data saver state changed
			switch(action)
			{
				case ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED :
					notifyRefresh();
					break;
				default:
					break;
			}
		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	public void startObserving()
	{
		registerFilter(new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
	}
	
	@Override
	public void stopObserving()
	{
		unregisterReceiver();
	}
	
	/**
	 * notify listeners about a change
	 */
	private synchronized void notifyRefresh()
	{
		// trigger listeners	
		for (Refreshable listener : getListeners())
		{
			listener.refresh();
		}
	}
}
