package com.evrezo.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.tm.monitoring.NetPerformMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A broadcast receiver that is registered while it has listeners.
 */
public abstract class ReceiverObservable<Listener> extends BroadcastReceiver implements Observable<Listener>
{
	protected String tag = "RO.RECEIVER.";

	private final Context context;
	private final List<Listener> listeners = new ArrayList<>();
	private boolean registered = false;

	protected ReceiverObservable(Context context)
	{
		this.context = context;
	}

	public abstract void startObserving();

	public abstract void stopObserving();

	@Override
	public synchronized void addListener(Listener listener)
	{
		if (listeners.isEmpty())
		{
			startObserving();
		}
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	@Override
	public synchronized void removeListener(Listener listener)
	{
		listeners.remove(listener);
		if (listeners.isEmpty())
		{
			stopObserving();
		}
	}

	@Override
	public synchronized void removeAllListeners()
	{
		listeners.clear();
		stopObserving();
	}

	@Override
	public synchronized List<Listener> getListeners()
	{
		return new ArrayList<>(listeners);
	}

	protected synchronized void registerFilter(IntentFilter filter)
	{
		if (registered)
		{
			return;
		}
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				context.registerReceiver(this, filter);
			}
			registered = true;
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	protected synchronized void unregisterReceiver()
	{
		if (!registered)
		{
			return;
		}
		try
		{
			context.unregisterReceiver(this);
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
		registered = false;
	}
}
