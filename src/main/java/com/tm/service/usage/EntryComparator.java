package com.tm.service.usage;

import java.util.Comparator;

/**
 * Compares two TrafficEntry instances.
 */
public class EntryComparator implements Comparator {

	private int	type;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(Object object, Object next)
	{
		// Both arguments must be TrafficEntry, otherwise the cast throws ClassCastException.
		return compareEntries((TrafficEntry)object, (TrafficEntry)next);
	}

	/**
	 * Constructor, sorts by total traffic.
	 */	
	public EntryComparator()
	{
		this.type = 0;
	}

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            type of sorting e.g Total traffic, Tx, Rx.
	 */
	public EntryComparator(int type)
	{
		this.type = type;
	}

	/**
	 * Compares two entries of type TrafficEntry.
	 * 
	 * @param left
	 *            first object of type TrafficEntry
	 * @param right
	 *            second object of type TrafficEntry
	 */
	public int compareEntries(TrafficEntry left, TrafficEntry right)
	{

		// Ascending order. Type 0 sorts by Rx plus Tx, 1 by Rx, 2 by Tx, and any other type
		// reports all entries equal.
		if (type == 0) {
			return left.compareTotal(right);
		} else if (type == 1) {
			return left.compareRx(right);
		} else if (type == 2) {
			return left.compareTx(right);
		} else {
			return 0;
		}
	}
}
