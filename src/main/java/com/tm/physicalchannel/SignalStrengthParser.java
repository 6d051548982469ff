/*
 * Pulls numeric signal values out of the toString text of Android signal objects. For generic
 * strings it looks for a run of four integers that pass RSRP, RSRQ, RSSI and BER range checks and
 * caches where that run starts. For LTE it reads the first rsrp=value token. Every path returns 99
 * when nothing usable is found.
 */
package com.tm.physicalchannel;

import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;

public class SignalStrengthParser
{

	public static int getGsmSignal(SignalStrength sig)
	{
		if(sig != null)
		{
			return parseSignal(sig.toString());
		}
		else
		{
			return 99;
		}
	}

	/**
	 * The cache is static, so it is shared by all callers; -1 means no position has been found
	 * yet.
	 */
	private static int cachedIndex = -1;

	static int parseSignal(final String signalString)
	{
		if (signalString == null || signalString.isEmpty())
		{
			return 99;
		}

		int result;

		// Commas and semicolons become spaces, so "1,2;3" splits into three tokens; neighbouring
		// separators leave empty tokens, which fail to parse.
		final String[] parts = signalString.replace(',', ' ').replace(';', ' ').split(" ");

		// The cached position is kept only while the value found there lies in -140..-40;
		// otherwise it is searched for again.
		if (cachedIndex >= 0)
		{
			// try to use the cached index
			result = parsePart(parts, cachedIndex);

			if (isValidRsrp(result))
			{
				return result;
			}
		}

		// cache index invalid - try to find the index of a pattern that is likely to be valid
		cachedIndex = findValidIndex(parts);

		// try again with the new index
		result = parsePart(parts, cachedIndex);

		// This can still be 99, or a value outside the RSRP range, when the new search finds no
		// run and returns -1.
		return result;
	}

	private static int parsePart(final String[] parts, final int index)
	{
		int result = 99;

		// An index out of range, or a token that is not an integer, leaves the result at 99.
		if (parts != null && index >= 0 && index < parts.length)
		{
			try
			{
				result = Integer.parseInt(parts[index]);
			}
			catch (final Exception e)
			{
				// ignore
			}
		}

		return result;
	}

	static int findValidIndex(final String[] parts)
	{
		if (parts == null)
		{
			return -1;
		}

		// try to find the index of a pattern that is likely to contain valid values
		for (int i = 3; i < parts.length - 3; ++i)
		{
			try
			{
				// Starting at 3 and stopping before length-3 keeps i+3 in bounds; for 10 tokens, i
				// runs from 3 to 6.
				final int rsrp = Integer.parseInt(parts[i + 0]);
				final int rsrq = Integer.parseInt(parts[i + 1]);
				final int rssi = Integer.parseInt(parts[i + 2]);
				final int ber = Integer.parseInt(parts[i + 3]);

				// The first window whose four values all pass their checks wins; a parse failure
				// simply moves on to the next i.
				if (	isValidRsrp(rsrp) &&
						isValidRsrq(rsrq) &&
						isValidRssi(rssi) &&
						isValidBer(ber))
				{
					return i;
				}
			}
			catch (final Exception e)
			{
				// ignore
			}
		}

		return -1;
	}

	private static boolean isValidBer(final int ber)
	{
		return (0 <= ber && ber <= 15) || ber == -1 || ber == Integer.MAX_VALUE;
	}

	private static boolean isValidRssi(final int rssi)
	{
		return (-200 <= rssi && rssi <= 300) || rssi == -1 || rssi == Integer.MAX_VALUE;
	}

	private static boolean isValidRsrq(final int rsrq)
	{
		return (-20 <= rsrq && rsrq <= -3) || rsrq == Integer.MAX_VALUE;
	}

	private static boolean isValidRsrp(final int rsrp)
	{
		return -140 <= rsrp && rsrp <= -40;
	}

	/**
	 * Example: "rsrp=95" gives -95, and "rsrp=-95" also gives -95. A value whose magnitude is not
	 * between 31 and 199, such as 0 or -250, returns 99.
	 */
	public static int getLteRsrp(final CellSignalStrengthLte signalStrengthLte)
	{
		if(signalStrengthLte == null)
		{
			return 99;
		}
		String ssignal = signalStrengthLte.toString();

		if(ssignal !=null)
		{
			if ( ! ssignal.contains("rsrp"))
			{
				return 99;
			}
			else
			{
				String[] parts = ssignal.split(" ");

				if (parts==null)
				{
					return 99;
				}

				Integer partValue = 99;
				for (String p : parts)
				{
					if (p != null && p.contains("rsrp"))
					{
						String[] subParts = p.split("=");
						if (subParts != null && subParts.length == 2)
						{
							partValue = Integer.parseInt(subParts[1]);
							if ( partValue > 0 )
							{
								partValue = -1 * partValue;
							}
							break;
						}
					}
				}

				//sanity check
				int val = Math.abs(partValue);
				if ( val > 30 && val < 200)
				{
					return partValue;
				}
			}
		}
		return 99;
	}

	/**
	 * Only strings with more than 13 space-separated tokens are scanned; the method returns the
	 * first integer with right <= value <= left, so left is the upper bound. With left -40 and
	 * right -140, a value of -95 is accepted.
	 */
	public static int parseInRange(final String ssignal, int left, int right)
	{
		String[] parts = ssignal.split(" ");
		if (parts.length > 13)
		{
			for(String part: parts)
			{
				try
				{
					Integer candidate = Integer.parseInt(part);
					if (candidate <= left && candidate >= right)
					{
						return candidate;
					}
				} catch(NumberFormatException ignored)
				{
				}
			}
		}
		return 99;
	}
}
