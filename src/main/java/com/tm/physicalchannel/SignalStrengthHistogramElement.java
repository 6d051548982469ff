package com.tm.physicalchannel;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.cell.CellData;
import com.tm.consent.CellNetworkTypeUtil;
import com.tm.consent.Logger;
import com.tm.location.SystemInfo;
import com.tm.t.signal.SignalStrengthInfo;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.ConnectivityProvider;

/**
 * One span of time on a cell and network type, with its signal strength. The span runs from
 * startTime to endTime, and endTime advances only through setEndTime.
 */
public class SignalStrengthHistogramElement
{
	/**
	 * The signal strength
	 */
	private SignalStrengthInfo signalStrength;

	/**
	 * The start time
	 */
	private long startTime;

	/**
	 * The end time
	 */
	private long endTime;

	/**
	 * The id of the cell
	 */
	private String cellId;

	/**
	 * The network type id
	 */
	private int networkTypeId;

	/**
	 * Name of the network
	 */
	private String networkName;

	/**
	 * Flag, if the cell ID has changed from last
	 */
	private boolean cellIdChanged = false;

	private ConnectivityProvider networkInfoSource;

	private final String TAG = "RO.SignalStrengthHistogramElement";

	/**
	 * Create a new instance
	 */
	SignalStrengthHistogramElement(final SignalStrengthInfo signalStrengthInfo)
	{
		signalStrength = signalStrengthInfo;
		// Starts with the default hash as cell id. cellId is still null here, so this never counts
		// as a cell change.
		updateFromCell(null);
	}

	SignalStrengthHistogramElement()
	{
		this(SignalStrengthInfo.fromCurrent());
	}

	/**
	 * Update the cell and restart the timing for it
	 *
	 * @param roCellLocation
	 *            The current cell location
	 */
	void updateCell(final CellData roCellLocation)
	{
		updateFromCell(roCellLocation);
	}

	/**
	 * The order matters. updateCellId compares the new hash with the previous cellId, and that
	 * value is only overwritten on return. startTime equals endTime afterwards, so the duration is
	 * 0 until setEndTime is called.
	 */
	private void updateFromCell(final CellData roCellLocation)
	{
		networkInfoSource = RuntimeHub.getConnectivityProvider();
		updateNetwork();

		startTime = SystemInfo.getCurrentTime();
		endTime = startTime;

		cellId = updateCellId(roCellLocation);
	}

	public void setSignalStrength(SignalStrengthInfo roSig)
	{
		signalStrength = roSig;
	}

	/**
	 * Set the end time
	 *
	 * @param nEnd
	 *            The end time
	 */
	void setEndTime(final long nEnd)
	{
		endTime = nEnd;
	}

	/**
	 * Get the cell id
	 *
	 * @return The cell ID
	 */
	String getCellId()
	{
		return cellId;
	}

	/**
	 * Check whether the cell has changed
	 *
	 * @return true if the cell has changed
	 */
	boolean hasCellIdChanged()
	{
		return cellIdChanged;
	}

	private String updateCellId(final CellData _roCellLocation)
	{
		cellIdChanged = false;
		String cellNwTypeHash;
		if ( _roCellLocation == null )
		{
			cellNwTypeHash = CellNetworkTypeUtil.getDefaultHash();
		}
		else
		{
			cellNwTypeHash = CellNetworkTypeUtil.getHash(
					_roCellLocation.getLocation(),
					_roCellLocation.getOperator().getMccMnc(),
					_roCellLocation.getTypeCode());
		}

		Logger.log(TAG, "updateCellNwTypeHash: " + cellNwTypeHash);

		// A null previous id, as on first use, is never treated as a change.
		if (cellId != null && !cellNwTypeHash.equals(cellId))
		{
			cellIdChanged = true;
		}
		return cellNwTypeHash;
	}

	/**
	 * Get the signal strength
	 *
	 * @return The signal strength
	 */
	public SignalStrengthInfo getSignalStrength()
	{
		return signalStrength;
	}

	/**
	 * Get the start time
	 *
	 * @return The start time
	 */
	long getStartTime()
	{
		return startTime;
	}

	/**
	 * Get the end time
	 *
	 * @return The end time
	 */
	long getEndTime()
	{
		return endTime;
	}

	/**
	 * Get the duration of this object
	 *
	 * @return The duration in seconds
	 */
	public int getDuration()
	{
		// Milliseconds rounded to whole seconds: 2499 ms gives 2, 2500 ms gives 3.
		return (int) Math.round((endTime - startTime) / 1000.0);
	}

	/**
	 * Get the network type
	 *
	 * @return The network type
	 */
	public int getNetworkTypeId()
	{
		return networkTypeId;
	}

	/**
	 * Get the display name of the network type
	 *
	 * @return The name of the network type
	 */
	String getNetworkName()
	{
		return networkName;
	}

	/**
	 * Update the current network type and display name
	 */
	private void updateNetwork()
	{
		// These defaults remain without a provider or an active network. Other network types keep
		// -1 and the name "off", but still get the subtype suffix below.
		networkTypeId = -1; // unknown by default ;-)
		networkName = "off";

		final ConnectivityProvider iWNetworkInfo = networkInfoSource;
		if (iWNetworkInfo == null)
		{
			return;
		}

		final NetworkInfo activeNetwork = iWNetworkInfo.getActiveNetworkInfo();
		if (activeNetwork != null)
		{
			final int type = activeNetwork.getType();
			if (type == ConnectivityManager.TYPE_MOBILE)
			{
				networkTypeId = 0;
				networkName = "mobile";
			}
			else if (type == ConnectivityManager.TYPE_WIFI)
			{
				networkTypeId = 1;
				networkName = "wifi";
			}

			// Every subtype other than LTE is labelled GSM.
			networkName += (activeNetwork.getSubtypeName().trim().toUpperCase().equals("LTE") ? " LTE" : " GSM");
		}

		// An unavailable signal forces the name "off" but leaves the type id unchanged.
		if (signalStrength != null && signalStrength.isUnavailable())
		{
			networkName = "off";
		}
	}

	/**
	 * Two elements are equal if they have the same non-empty cell id and the same network type id.
	 */
	@Override
	public boolean equals(Object _obj)
	{
		if (_obj == null)
		{
			return false;
		}

		if (_obj == this)
		{
			return true;
		}

		final SignalStrengthHistogramElement other = (SignalStrengthHistogramElement) _obj;
		// An element with a null or empty cell id is equal only to itself.
		return !(cellId == null || cellId.isEmpty() || other.cellId == null || other.cellId.isEmpty())
				&& (cellId.equals(other.cellId) &&
						(networkTypeId == other.networkTypeId));
	}

	@Override
	public int hashCode()
	{
		// Equal elements share cell id and type id, so they also share this hash.
		return (cellId != null ? cellId.hashCode() : 0) + networkTypeId;
	}
}
