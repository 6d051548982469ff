package com.evrezo.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lanberio.runtime.RuntimeHub;
import com.tm.concurrent.TaskExecutor;
import com.tm.monitoring.NetPerformMonitor;

import java.util.List;

/**
 * Forwards the Wi-Fi broadcasts of the WifiManager to {@link NetworkEventListener}s.
 */
public class WifiObservable extends ReceiverObservable<NetworkEventListener>
{
	WifiObservable(Context context)
	{
		super(context);
		tag += getClass().getName();
	}

	@Override
	public void onReceive(Context context, final Intent intent)
	{
		if (intent == null || intent.getAction() == null)
		{
			return;
		}

		try
		{
			TaskExecutor.getInstance().execute(() -> dispatch(intent));
		}
		catch (Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}

	@SuppressWarnings("deprecation")
	private void dispatch(Intent intent)
	{
		switch (intent.getAction())
		{
			case WifiManager.NETWORK_STATE_CHANGED_ACTION:
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				for (NetworkEventListener listener : getListeners())
				{
					listener.onNetworkInfoChanged(networkInfo);
				}
				break;
			case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
				List<ScanResult> scanResults = RuntimeHub.getWifiProvider().getScanResults();
				for (NetworkEventListener listener : getListeners())
				{
					listener.onScanResultsAvailable(scanResults);
				}
				break;
			case WifiManager.RSSI_CHANGED_ACTION:
				int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127);
				for (NetworkEventListener listener : getListeners())
				{
					listener.onSignalStrengthChanged(rssi);
				}
				break;
			case WifiManager.WIFI_STATE_CHANGED_ACTION:
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				for (NetworkEventListener listener : getListeners())
				{
					listener.onWifiStateChanged(wifiState);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void startObserving()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerFilter(filter);
	}

	@Override
	public void stopObserving()
	{
		unregisterReceiver();
	}
}
