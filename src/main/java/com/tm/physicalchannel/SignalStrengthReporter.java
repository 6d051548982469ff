/*
 * Listens for signal strength changes and passes on only those whose info supports the DATA
 * service. Each such report becomes a signal level, with 99 mapped to 0, and a network type name.
 * These go to a callback held through a weak reference, by way of a task submitted to
 * TaskExecutor.
 */
package com.tm.physicalchannel;

import com.tm.cell.CellData;
import com.tm.cell.CellInfoWrapper;
import com.tm.concurrent.TaskExecutor;
import com.tm.network.NetworkTypeDetails;
import com.evrezo.observer.CellSignalListener;
import com.tm.t.signal.SignalStrengthInfo;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for forwarding normalized signal strength values.
 */
public class SignalStrengthReporter implements CellSignalListener
{
	private WeakReference<SignalStrengthCallback> listenerRef;

	@Override
	public void onSignalStrengthChanged(final SignalStrengthInfo signalStrengthInfo, int subscriptionId)
	{
		if (signalStrengthInfo.supportsService(CellInfoWrapper.DataType.DATA))
		{
			notifyListener(signalStrengthInfo.getSignalLevel(),
				signalStrengthInfo.getNetworkType());
		}
	}


	private void notifyListener(final int _iSignalStrength_dBm, final NetworkTypeDetails networkType)
	{
		String strNwType;

		// A reading of 99 is forwarded as 0; every other value passes through unchanged.
		final int t = (_iSignalStrength_dBm == 99) ? 0 : _iSignalStrength_dBm;

		// EHRPD, IDEN and UNKNOWN are all reported as "UNKNOWN"; every other type uses its own
		// type name.
		switch (networkType.getType())
		{
			case EHRPD:
			case IDEN:
			case UNKNOWN:
				strNwType = "UNKNOWN";
				break;
			default:
				strNwType = networkType.getTypeName();
				break;
		}
		dispatchToListener(listenerRef, t, strNwType);
	}

	private void dispatchToListener(final WeakReference<SignalStrengthCallback> listener, final int signalStrength_dBm,
		final String strNetworkType)
	{
		// The weak reference is resolved only when the task runs, so a callback that has been
		// collected by then, or a null reference, receives nothing.
		TaskExecutor.getInstance().execute(() -> {
			WeakReference<SignalStrengthCallback> lref = listener;
			SignalStrengthCallback callback = (lref != null) ? lref.get() : null;
			if(callback != null)
			{
				callback.onSignalStrengthUpdate(signalStrength_dBm, strNetworkType);
			}
		});
	}

	public interface SignalStrengthCallback {
		void onSignalStrengthUpdate(int signalStrength_dBm, String networkTypeName);
	}

	/**
	 * Cell location changes are not used here.
	 */
	@Override
	public void onCellLocationChanged(final CellData cellLocation, int subscriptionId)
	{
		//not needed
	}
}
