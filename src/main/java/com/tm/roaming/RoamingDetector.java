/*
 * Decides whether the device is roaming from the telephony roaming flag together with a comparison
 * of the network MCC and the SIM MCC. A table groups MCCs so that a SIM and a network sharing a
 * group are not counted as foreign. The last decision is kept in roamingState and returned
 * unchanged when no provider is available or the flag is null.
 */
package com.tm.roaming;

import com.tm.location.NetworkUtils;
import com.tm.network2.CellOperatorInfo;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.TelephonyProvider;

import java.util.Hashtable;

public class RoamingDetector
{

	private static final Integer BAND_1 = 1;
	private static final Integer BAND_2 = 2;
	private static final Integer BAND_3 = 3;
	private static final Integer BAND_4 = 4;
	private static final Integer BAND_5 = 5;
	private static final Integer BAND_6 = 6;
	private static final Integer BAND_7 = 7;
	private static final Integer BAND_8 = 8;
	private static final Integer BAND_9 = 9;
	private static final Integer BAND_10 = 10;
	private static final Integer BAND_11 = 11;

	/**
	 * Maps an MCC to its group numbers; two different MCCs are not foreign when their arrays share
	 * a number. For example, 310 and 311 share 4, and 220 and 297 share 8.
	 */
	static final Hashtable<Integer, Integer[]> bandsByMcc;
	static {
		bandsByMcc = new Hashtable<>();
		bandsByMcc.put(338, new Integer[] { BAND_1, BAND_2, BAND_5, BAND_7, BAND_10 });
		bandsByMcc.put(344, new Integer[] { BAND_1 });
		bandsByMcc.put(350, new Integer[] { BAND_2 });
		bandsByMcc.put(282, new Integer[] { BAND_3 });
		bandsByMcc.put(289, new Integer[] { BAND_3 });
		bandsByMcc.put(310, new Integer[] { BAND_4, BAND_11 });
		bandsByMcc.put(311, new Integer[] { BAND_4, BAND_11 });
		bandsByMcc.put(372, new Integer[] { BAND_5 });
		bandsByMcc.put(404, new Integer[] { BAND_6 });
		bandsByMcc.put(405, new Integer[] { BAND_6 });
		bandsByMcc.put(346, new Integer[] { BAND_7 });
		bandsByMcc.put(220, new Integer[] { BAND_8 });
		bandsByMcc.put(297, new Integer[] { BAND_8 });
		bandsByMcc.put(212, new Integer[] { BAND_9 });
		bandsByMcc.put(293, new Integer[] { BAND_9 });
		bandsByMcc.put(376, new Integer[] { BAND_10 });
		bandsByMcc.put(200, new Integer[] { BAND_11 });
		bandsByMcc.put(316, new Integer[] { BAND_11 });
		bandsByMcc.put(890, new Integer[] { BAND_11 });
	}

	private RoamingState roamingState;

	public RoamingDetector()
	{
		roamingState = RoamingState.UNKNOWN;
	}

	public RoamingState getRoamingState()
	{
		// Each call evaluates the current provider again rather than only returning the stored
		// state.
		return updateRoamingState(RuntimeHub.getNetworkProvider());
	}

	private RoamingState updateRoamingState(final TelephonyProvider telephony)
	{
		if(telephony == null)
		{
			return roamingState;
		}

		Boolean isRoamingData = telephony.isNetworkRoaming();
		if (isRoamingData != null)
		{
			// A true roaming flag gives ROAMING without the MCC check, since the condition
			// short-circuits. Only a false flag combined with no MCC mismatch gives NON_ROAMING.
			if ( ! isRoamingData && !isMccMismatch(telephony) )
			{
				roamingState  = RoamingState.NON_ROAMING;
			}
			else
			{
				roamingState  = RoamingState.ROAMING;
			}
		}
		return roamingState;
	}

	public boolean isRoaming(final TelephonyProvider telephony)
	{
		return updateRoamingState(telephony) == RoamingState.ROAMING;
	}

	/**
	 * Detects roaming based on a network MCC mismatch
	 *
	 * @return True if roaming is detected
	 */
	private boolean isMccMismatch(final TelephonyProvider telephony)
	{
		CellOperatorInfo simInfo = NetworkUtils.resolveSimInfo(telephony);
		return isForeignNetwork(NetworkUtils.buildNetworkInfo(telephony).getMcc(), simInfo.getMcc());
	}

	/**
	 * Checks whether a network MCC belongs to a foreign network relative to the SIM MCC and returns true if this is the case, false otherwise.
	 *
	 * @param _iNwMcc Network MCC (Mobile Country Code)
	 * @param _iSimMcc Sim MCC
	 * @return boolean
	 */
	static boolean isForeignNetwork(final int _iNwMcc, final int _iSimMcc)
	{
		// An MCC of zero or less is treated as unknown, so it never counts as foreign, and neither
		// do equal MCCs.
		if (_iNwMcc <= 0 || _iSimMcc <= 0 || _iNwMcc == _iSimMcc)
		{
			return false;
		}
		else
		{
			// If the SIM MCC is not in the table, any different network MCC is foreign. Example:
			// SIM 344 (group 1) on network 350 (group 2) shares no group, so the result is true.
			if (bandsByMcc.containsKey(_iSimMcc))
			{
				final Integer[] networkBands = bandsByMcc.get(_iNwMcc);
				if (networkBands != null && hasIntersectingBands(bandsByMcc.get(_iSimMcc), networkBands))
				{
					return false;
				}
			}
			return true;
		}
	}

	private static boolean hasIntersectingBands(final Integer[] b1, final Integer[] b2)
	{
		for (final int i1 : b1)
		{
			for (final int i2 : b2)
			{
				if (i1 == i2)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each state carries an int: -1 for UNKNOWN, 0 for ROAMING and 1 for NON_ROAMING.
	 */
	public enum RoamingState
	{

		UNKNOWN(-1),
		ROAMING(0),
		NON_ROAMING(1);

		private final int value;

		RoamingState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
