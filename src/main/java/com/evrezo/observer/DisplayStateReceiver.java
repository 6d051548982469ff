/*
 * Turns screen on and off broadcasts into DisplayStateListener calls. startObserving registers for
 * both actions, and onReceive hands the action to TaskExecutor. That task reads the current
 * display state once and calls onDisplayOn or onDisplayOff on each listener. The state comes from
 * a DisplayProvider only on API levels that support it; otherwise listeners get STATE_UNKNOWN.
 */
package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Display;

import com.tm.concurrent.TaskExecutor;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.DisplayProvider;

import java.util.List;

public class DisplayStateReceiver extends ReceiverObservable<DisplayStateListener>
{
	/**
	 * Stays null below API 17; currentDisplayState handles that case.
	 */
	private DisplayProvider displayProvider;

	public DisplayStateReceiver(Context context)
	{
		super(context);
		if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			displayProvider = RuntimeHub.getDisplayProvider();
		}
	}

	@Override
	public void onReceive(Context context, final Intent intent)
	{
		try
		{
			if (intent == null)
				return;

			if (intent.getAction() == null)
				return;

			// The final intent is read again inside the task; actions other than screen on and off
			// do nothing there.
			TaskExecutor.getInstance().execute(() ->
			{
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				{
					notifyDisplayState(true);
				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					notifyDisplayState(false);
				}
			});
		}
		catch (final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	public void startObserving()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerFilter(filter);
	}

	@Override
	public void stopObserving()
	{
		unregisterReceiver();
	}

	protected void notifyDisplayState(boolean on)
	{
		List<DisplayStateListener> listeners = getListeners();
		// Read once so every listener in this pass gets the same state.
		DisplayState state = currentDisplayState();
		for (DisplayStateListener l : listeners)
		{
			if (on)
			{
				l.onDisplayOn(state);
			}
			else
			{
				l.onDisplayOff(state);
			}
		}
	}

	private DisplayState currentDisplayState()
	{
		// Display.getState exists from API 20; earlier levels, a null provider or a missing
		// display 0 all give STATE_UNKNOWN.
		if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			if (displayProvider != null)
			{
				Display display = displayProvider.getDisplay(0);
				if (display != null)
					return DisplayState.fromValue(display.getState());
			}
		}
		return DisplayState.STATE_UNKNOWN;
	}

	/**
	 * Display state possible values, as reported by {@link Display#getState()}.
	 */
	public enum DisplayState
	{
		STATE_UNKNOWN(0),
		STATE_OFF(1),
		STATE_ON(2),
		STATE_DOZE(3),
		STATE_DOZE_SUSPEND(4);

		private final int value;

		DisplayState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Values outside 0 to 4, such as 7, fall to STATE_UNKNOWN.
		 */
		public static DisplayState fromValue(int displayState)
		{
			switch (displayState)
			{
				case 0:
					return STATE_UNKNOWN;
				case 1:
					return STATE_OFF;
				case 2:
					return STATE_ON;
				case 3:
					return STATE_DOZE;
				case 4:
					return STATE_DOZE_SUSPEND;
				default:
					return STATE_UNKNOWN;
			}
		}
	}
}
