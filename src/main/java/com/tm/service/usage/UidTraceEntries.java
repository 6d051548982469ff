/*
 * Keeps one uid's network traffic history as a list of time-sliced entries plus day and month
 * aggregate blocks, and turns that history into report text, database rows and summaries.
 * updateEntry feeds each counter reading into the newest entry or starts a new one.
 * appendServerData later drains entries that are cleansed or from before today into hourly hex
 * datapoints, and removeEntry folds each drained entry into the day and month blocks before
 * deleting it. purgeOldAggregates trims the blocks by age, saveTo and loadFrom write and rebuild
 * all three collections, and the summary methods combine live entries with stored blocks.
 */
package com.tm.service.usage;

import android.content.pm.PackageManager;
import android.database.Cursor;

import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.consent.TrafficDatabase;
import com.tm.location.SystemInfo;
import com.tm.message.ReportWriter;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PackageInfoProvider;
import com.tm.service.TrafficCounters;
import com.tm.app.pkginfo.AppPackages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UidTraceEntries {
	/**
	 * Formats the day stamp written after day{ in the report; Locale.US keeps the digits ASCII
	 * whatever the device locale is.
	 */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/**
	 * Entries in insertion order, newest last; Collections.synchronizedList locks single calls
	 * only, so every loop over it here holds the list's monitor.
	 */
	private final List<TrafficEntry> entries;
	/**
	 * Day aggregates keyed by dayKey, filled by removeEntry for drained entries whose display flag
	 * is set, and saved as period type 1.
	 */
	private final java.util.Hashtable<Integer, TrafficBlock> mobileDayBlocks;
	/**
	 * Day aggregates keyed by dayKey for drained entries whose display flag is clear, saved as
	 * period type 0.
	 */
	private final java.util.Hashtable<Integer, TrafficBlock> wifiDayBlocks;
	/**
	 * Aggregates keyed by monthKey of the billing-cycle month, saved as period type 2 and dropped
	 * after about 186 days.
	 */
	private final java.util.Hashtable<Integer, TrafficBlock> monthBlocks;

	private String appName;
	private String packageName;

	private int uid;

	/**
	 * Passed into UidTotals by the summary methods and persisted by saveTo.
	 */
	public boolean monitored;

	public boolean packageResolved;

	public boolean appNameResolved;

	public boolean blocked;

	/**
	 * Deep copy: entries are copied and blocks cloned, so later updates to either object leave the
	 * other unchanged.
	 */
	UidTraceEntries(UidTraceEntries _another) {
		entries = Collections.synchronizedList(new ArrayList<>(_another.entries.size()));
		// Iterating a synchronized list needs its monitor held, otherwise a concurrent add could
		// break the loop.
		synchronized (_another.entries) {
			for (TrafficEntry e : _another.entries) {
				entries.add(e.copy());
			}
		}
		mobileDayBlocks = new java.util.Hashtable<>(_another.mobileDayBlocks.size());
		for (Enumeration<Integer> e = _another.mobileDayBlocks.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			mobileDayBlocks.put(key, (TrafficBlock) _another.mobileDayBlocks.get(key).clone());
		}
		wifiDayBlocks = new java.util.Hashtable<>(_another.wifiDayBlocks.size());
		for (Enumeration<Integer> e = _another.wifiDayBlocks.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			wifiDayBlocks.put(key, (TrafficBlock) _another.wifiDayBlocks.get(key).clone());
		}
		monthBlocks = new java.util.Hashtable<>(_another.monthBlocks.size());
		for (Enumeration<Integer> e = _another.monthBlocks.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			monthBlocks.put(key, (TrafficBlock) _another.monthBlocks.get(key).clone());
		}
		monitored = _another.monitored;
		packageName = _another.packageName;
		packageResolved = _another.packageResolved;
		appNameResolved = _another.appNameResolved;
		blocked = _another.blocked;
		appName = _another.appName;
		uid = _another.uid;
	}

	/**
	 * Starts with empty names and all flags false; the small capacities suit a handful of recent
	 * days and months.
	 */
	UidTraceEntries() {
		entries = Collections.synchronizedList(new ArrayList<TrafficEntry>(10));
		mobileDayBlocks = new java.util.Hashtable<>(3);
		wifiDayBlocks = new java.util.Hashtable<>(3);
		monthBlocks = new java.util.Hashtable<>(2);
		appName = "";
		packageName = "";
		monitored = false;
		packageResolved = false;
		appNameResolved = false;
		blocked = false;
	}

	UidTraceEntries(int _UID) {
		this();
		uid = _UID;
	}

	/**
	 * Uses the one string as both the package name and the app name until setNames or resolveNames
	 * replaces them.
	 */
	UidTraceEntries(int _UID, String _sName) {
		this(_UID);
		appName = _sName;
		packageName = _sName;
	}

	public void setNames(String _pckName, String _appName) {
		packageName = _pckName;
		appName = _appName;
	}

	protected List<TrafficEntry> getEntries() {
		return entries;
	}

	public int getUid() {
		return uid;
	}

	void setUid(int uid) {
		this.uid = uid;
	}

	/**
	 * Looks up the uid's package and label through the runtime package provider; the fallback
	 * texts are set first, so any exception leaves readable placeholders and the resolved flags
	 * stay as they were.
	 */
	void resolveNames() {
		try {
			PackageInfoProvider packageManager = RuntimeHub.getPackageProvider();
			packageName = "Package name unknown";
			appName = "[UID=" + uid + "] Application name unknown";
			String[] packageNames = packageManager.getPackagesForUid(uid);
			if (packageNames != null) {
				// A uid shared by several packages is named after the first one returned.
				packageName = packageNames[0];
				packageResolved = true;
				AppPackages.AppInfoSnapshot appInfo =
						packageManager.getAppUsageInfo(packageName, PackageManager.GET_META_DATA);
				if (appInfo != null) {
					CharSequence appLabel = appInfo.getApplicationLabel();
					if (appLabel != null) {
						appName = appLabel.toString();
						appNameResolved = true;
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.warn("RO.DataTrace", "updateTextData: " + ex.toString());
		}
	}

	/**
	 * Returns null when the list is empty instead of throwing.
	 */
	TrafficEntry lastEntry() {
		int count;
		TrafficEntry last = null;
		if ((entries != null) && ((count = entries.size()) > 0)) {
			last = entries.get(count - 1);
		}
		return last;
	}

	protected void addEntry(TrafficEntry _entry) {
		if (entries != null) {
			entries.add(_entry);
		}
	}

	/**
	 * Folds one traffic reading into the newest entry or starts a new entry, and returns the
	 * start-new-block flags, including any bits added here. For uid 1 the byte arguments are
	 * already deltas and the flags are worked out here; for other uids they are cumulative
	 * counters and only the caller's flags apply.
	 */
	int updateEntry(long _time, boolean _isMobile, long _rxBytes, long _txBytes, boolean _displayOn, int _iFlagStartNewBlock, CharSequence sLogId) {
		// For uids 5, 7, 10 and 11 the received and sent counts are swapped before any other use.
		if (uid == 5 || uid == 10 || uid == 7 || uid == 11) {
			long bytesHelper = _rxBytes;
			_rxBytes = _txBytes;
			_txBytes = bytesHelper;
		}
		// An index of -1 means no entry yet; then the first reading becomes an entry on its own.
		int currentIdx = entries.size() - 1;
		try {
			if (currentIdx < 0) {
				entries.add(new TrafficEntry(_time, _rxBytes, _txBytes, _isMobile, _displayOn));
			}
			else {
				TrafficEntry temp = entries.get(currentIdx);
				// counter values kept as the entry's stop counters; the byte arguments become the deltas
				long rxTotal;
				long txTotal;
				// uid 1 keeps no cumulative counters, so its stored stop counters stay 0 and the
				// arguments are used directly as deltas.
				if (uid == 1) {
					rxTotal = 0;
					txTotal = 0;
				}
				else {
					rxTotal = _rxBytes;
					txTotal = _txBytes;
					// Example: the last stop counter is 1000 and the new reading is 1500, so 500
					// bytes are added and 1500 becomes the new stop counter.
					_rxBytes = rxTotal - temp.stopRxBytes;
					_txBytes = txTotal - temp.stopTxBytes;
				}
				// A negative delta, such as after a counter reset, counts as no traffic for both
				// directions.
				if (_rxBytes < 0 || _txBytes < 0) {
					_rxBytes = 0;
					_txBytes = 0;
				}
				if (uid == 1) {
					if (_isMobile != temp.isMobile) {
						_iFlagStartNewBlock |= 0x01; // network type changed
					}
					if (_displayOn != temp.isDisplayOn()) {
						_iFlagStartNewBlock |= 0x20; // display state changed
					}
					// Hour index since the epoch; two times in different clock hours give
					// different values, which raises flag 0x04.
					int temp_std = (int) (temp.stop / 3600000);
					int current_std = (int) (_time / 3600000);
					if (current_std != temp_std) {
						_iFlagStartNewBlock |= 0x04; // new hour
					}
					else {
						// Flag 0x02 is raised when more than 300000 ms have passed since the entry
						// started, and 0x08 when the time runs backwards.
						if ((_time - temp.start) > (5 * 60 * 1000)) {
							_iFlagStartNewBlock |= 0x02; // time lag
						}
						else {
							if ((_time - temp.start) < 0) {
								_iFlagStartNewBlock |= 0x08; // negative time
							}
						}
					}

					if ((temp != null) && (temp.isCleansed())) {
						_iFlagStartNewBlock |= 0x10; // last entry already cleansed
					}
				}

				// Any flag closes the current entry: its last traffic is added to it, unless it is
				// cleansed or 0x10 is set, and a new entry opens at this reading.
				if (_iFlagStartNewBlock != 0) {
					if (!temp.isCleansed()) {
						if ((_rxBytes > 0 || _txBytes > 0) && ((_iFlagStartNewBlock & 0x10) == 0)) {
							// Usage time grows by the gap since the last stop, capped at 5
							// minutes; a gap of 360000 ms adds only 300000.
							long diffMillis = _time - temp.stop;
							if (diffMillis < (5 * 60 * 1000)) {
								temp.usageTime += diffMillis;
							}
							else {
								temp.usageTime += 5 * 60 * 1000;
							}
							temp.stop = _time;
							temp.sumRxBytes += _rxBytes;
							temp.sumTxBytes += _txBytes;
							temp.stopRxBytes = rxTotal;
							temp.stopTxBytes = txTotal;
							// transfers counts runs of consecutive transferring updates, since it
							// rises only when the previous update carried no traffic.
							if (!temp.lastTransfer) {
								temp.transfers++;
							}
							temp.lastTransfer = true;
						}
						else if (uid == 1) {
							temp.stop = _time;
						}
					}
					TrafficEntry tr = new TrafficEntry(_time, rxTotal, txTotal, _isMobile, _displayOn);
					// An entry with no traffic is replaced in place instead of being kept, except
					// for uid 1, whose entries are always kept.
					if ((temp.hasTraffic()) || (uid == 1)) {
						entries.add(tr);
					}
					else {
						entries.set(currentIdx, tr);
					}
				}
				else {
					// A cleansed entry is never extended; the reading opens a fresh entry instead.
					if (temp.isCleansed()) {
						TrafficEntry tr = new TrafficEntry(_time, rxTotal, txTotal, _isMobile, _displayOn);
						if ((temp.hasTraffic()) || (uid == 1)) {
							entries.add(tr);
						}
						else {
							entries.set(currentIdx, tr);
						}
					}
					else {
						// An idle entry slides its start to its last stop, so its window begins at
						// the latest reading rather than at an old one.
						if (!temp.hasTraffic() && (uid != 1)) {
							temp.start = temp.stop;
						}
						if (_rxBytes > 0 || _txBytes > 0) {
							long diffMillis = _time - temp.stop;
							if (diffMillis < (5 * 60 * 1000)) {
								temp.usageTime += diffMillis;
							}
							else {
								temp.usageTime += (5 * 60 * 1000);
							}
							if (!temp.lastTransfer) {
								temp.transfers++;
							}
							temp.lastTransfer = true;
						}
						else {
							// An idle update ends the current run, so the next transferring update
							// counts as a new transfer.
							temp.lastTransfer = false;
						}
						temp.stop = _time;
						temp.sumRxBytes += _rxBytes;
						temp.sumTxBytes += _txBytes;
						temp.stopRxBytes = rxTotal;
						temp.stopTxBytes = txTotal;
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.error("RO.DataTrace", ex, getClass().getSimpleName() + ".updateEntry: currentIdx=" + currentIdx + ", Entries.size="
					+ entries.size() + ", UID=" + uid
			);
		}
		return _iFlagStartNewBlock;
	}

	/**
	 * Reports whether the uid has traffic worth keeping: for uids 12 and up it checks cleansed
	 * entries, for uids 5 and 7 any entry, then the current and the previous month blocks; every
	 * other uid counts as active.
	 */
	boolean hasRecentTraffic() {
		if ((uid >= 12) || (uid == 5) || (uid == 7)) {
			synchronized (entries) {
				for (TrafficEntry te : entries) {
					if (te.isCleansed() || (uid == 5) || (uid == 7)) {
						if (te.hasTraffic()) {
							return true;
						}
					}
				}
			}
			GregorianCalendar today = new GregorianCalendar();
			Integer key = monthKey(today);
			if (monthBlocks.containsKey(key)) {
				if (monthBlocks.get(key).hasTraffic()) {
					return true;
				}
			}
			// Also checks the month before, so traffic just after a month change still counts.
			today.add(Calendar.MONTH, -1);
			key = monthKey(today);
			if (monthBlocks.containsKey(key)) {
				if (monthBlocks.get(key).hasTraffic()) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		String logStr = "";
		synchronized (entries) {
			for (TrafficEntry te : entries) {
				if (te.isMobile) {
					logStr += "   Mobile Traffic --";
				}
				else {
					logStr += "   Wifi Traffic --";
				}
				logStr += "   StartTime: " + new Date(te.start);
				logStr += "   StopTime: " + new Date(te.stop);
				logStr += "   RxBytes: " + te.sumRxBytes;
				logStr += "   TxBytes: " + te.sumTxBytes;
				logStr += "   isCleaned: " + te.isCleansed();
				logStr += "   rxBytesUncleansed: " + te.getCleansedRx();
				logStr += "   txBytesUncleansed: " + te.getCleansedTx() + "\n";
			}
		}
		return logStr;
	}

	/**
	 * Adds both day blocks for the calendar's day key, all four counters of each, then adds
	 * entries whose start falls on the same day of the month, split by their mobile flag.
	 */
	TrafficCounters getDayTotals(Calendar _cal) {
		TrafficCounters res = new TrafficCounters();
		GregorianCalendar entryCal = new GregorianCalendar();
		Integer key = dayKey(_cal);

		if (mobileDayBlocks.containsKey(key)) {
			TrafficBlock block = mobileDayBlocks.get(key);
			res.mobileRx += block.mobileRx;
			res.mobileTx += block.mobileTx;
			res.wifiRx += block.wifiRx;
			res.wifiTx += block.wifiTx;
		}

		if (wifiDayBlocks.containsKey(key)) {
			TrafficBlock block = wifiDayBlocks.get(key);
			res.mobileRx += block.mobileRx;
			res.mobileTx += block.mobileTx;
			res.wifiRx += block.wifiRx;
			res.wifiTx += block.wifiTx;
		}

		if (!entries.isEmpty()) {
			synchronized (entries) {
				for (TrafficEntry te : entries) {
					entryCal.setTimeInMillis(te.start);
					boolean sameDay = entryCal.get(Calendar.DAY_OF_MONTH) == _cal.get(Calendar.DAY_OF_MONTH);
					if (sameDay && te.isMobile) {
						res.mobileRx += te.sumRxBytes;
						res.mobileTx += te.sumTxBytes;
					}
					else if (sameDay) {
						res.wifiRx += te.sumRxBytes;
						res.wifiTx += te.sumTxBytes;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Totals the entries in the billing cycle that starts on _startday, then adds the month block
	 * of that cycle.
	 */
	UidTotals getBillingSummary(int _startday) {
		GregorianCalendar cal = new GregorianCalendar();
		GregorianCalendar tmpCal = new GregorianCalendar();
		UidTotals res = new UidTotals(uid, monitored, blocked);
		synchronized (entries) {
			for (TrafficEntry te : entries) {
				if (te.isSameBillingCycle(_startday, cal, tmpCal)) {
					res.addEntry(te);
				}
			}
		}
		GregorianCalendar today = new GregorianCalendar();
		// Before the start day the cycle began last month; with a start day of 15 and today the
		// 10th, the previous month's key is used.
		if (today.get(Calendar.DAY_OF_MONTH) < _startday) {
			today.add(Calendar.MONTH, -1);
		}
		Integer key = monthKey(today);
		if (monthBlocks.containsKey(key)) {
			TrafficBlock block = monthBlocks.get(key);
			res.addBlock(block);
		}
		return res;
	}

	/**
	 * Sums only entries whose start day key is today's, plus today's blocks from both day maps.
	 */
	UidTotals getMonthSummary() {
		GregorianCalendar entryCal = new GregorianCalendar();
		UidTotals res = new UidTotals(uid, monitored, blocked);
		int today = dayKey(new GregorianCalendar());
		synchronized (entries) {
			for (TrafficEntry te : entries) {
				int entryDay = dayKey(te.toCalendar(entryCal));
				if (today == entryDay) {
					res.addEntry(te);
				}
			}
		}
		Integer key = today;
		if (mobileDayBlocks.containsKey(key)) {
			TrafficBlock block = mobileDayBlocks.get(key);
			res.addBlock(block);
		}
		if (wifiDayBlocks.containsKey(key)) {
			TrafficBlock block = wifiDayBlocks.get(key);
			res.addBlock(block);
		}
		return res;
	}

	/**
	 * Drops day blocks 31 days or older and month blocks 186 days or older, measured from
	 * SystemInfo's current date.
	 */
	private void purgeOldAggregates() {
		long time = SystemInfo.currentDate().getTime();
		Calendar tmpCal = new GregorianCalendar();
		Calendar monthDay = new GregorianCalendar();
		tmpCal.setTime(new java.util.Date(time - 86400000L * 31));
		monthDay.setTime(new java.util.Date(time - 86400000L * 186));
		int cutDay = dayKey(tmpCal);
		int cutMonth = monthKey(monthDay);
		for (Enumeration<Integer> e = mobileDayBlocks.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			// The cut is inclusive, so the block exactly at the cut key is removed too.
			if (key <= cutDay) {
				mobileDayBlocks.remove(key);
			}
		}
		for (Enumeration<Integer> e = wifiDayBlocks.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			if (key <= cutDay) {
				wifiDayBlocks.remove(key);
			}
		}
		for (Enumeration<Integer> e = monthBlocks.keys(); e.hasMoreElements();) {
			Integer key = e.nextElement();
			if (key <= cutMonth) {
				monthBlocks.remove(key);
			}
		}
	}

	/**
	 * Folds one entry into the aggregates and deletes it; an index out of range does nothing.
	 * Entries without traffic are deleted without touching any block.
	 */
	private void removeEntry(int _idx, int _startday) {
		GregorianCalendar cal = new GregorianCalendar();
		Logger.debug("RO.DataTrace", "removeEntry: UID=" + uid + ", idx: " + _idx + ", size: " + entries.size());
		if ((_idx >= 0) && (_idx < entries.size())) {
			try {
				TrafficEntry e = entries.get(_idx);
				if (e.hasTraffic()) {
					GregorianCalendar date = e.toCalendar(cal);
					Integer dayKey = dayKey(date);
					// The month key comes from the entry's billing-cycle date for _startday, so it
					// matches the key getBillingSummary reads.
					Integer monthKey = monthKey(e.toCalendarFromStartDay(_startday, date));
					TrafficBlock dayBlock;
					TrafficBlock monthBlock;
					boolean isDisplayOn = e.displayOn;
					if (isDisplayOn && mobileDayBlocks.containsKey(dayKey)) {
						dayBlock = mobileDayBlocks.get(dayKey);
					}
					else if ((!isDisplayOn) && wifiDayBlocks.containsKey(dayKey)) {
						dayBlock = wifiDayBlocks.get(dayKey);
					}
					else {
						dayBlock = new TrafficBlock();
					}
					if (monthBlocks.containsKey(monthKey)) {
						monthBlock = monthBlocks.get(monthKey);
					}
					else {
						monthBlock = new TrafficBlock();
					}
					// Only cleansed entries add bytes; an uncleansed entry with traffic still
					// creates or re-stores its blocks, but adds zero.
					long traceRx = 0;
					long traceTx = 0;
					if (e.isCleansed()) {
						traceRx = e.getRxBytes();
						traceTx = e.getTxBytes();
					}
					dayBlock.addTraffic(traceRx, traceTx, e.isMobile);
					monthBlock.addTraffic(traceRx, traceTx, e.isMobile);
					if (isDisplayOn) {
						mobileDayBlocks.put(dayKey, dayBlock);
					}
					else {
						wifiDayBlocks.put(dayKey, dayBlock);
					}
					monthBlocks.put(monthKey, monthBlock);
				}
			}
			catch (Exception ex) {
				Logger.error("RO.DataTrace", ex, "TraceEntries.removeEntry - aggregate data");
			}
			// Removal runs even if aggregation threw, so a failing entry cannot stay in the list
			// and be drained again on every call.
			try {
				entries.remove(_idx);
			}
			catch (Exception ex) {
				Logger.error("RO.DataTrace", ex, "TraceEntries.removeEntry");
			}
		}
	}

	/**
	 * Writes one trace{...} record for this uid into _sb, covering every day that has entries
	 * which are cleansed or older than today's midnight, in hourly slices, and removes those
	 * entries through removeEntry. Nothing is written when no slice has data.
	 */
	void appendServerData(StringBuilder _sb, final int _startday, PackageInfoProvider _pckMgr) {
		long triggerTm = SystemInfo.nanoTime();
		GregorianCalendar gcNow = new GregorianCalendar();
		GregorianCalendar gcTmp = new GregorianCalendar();
		// Local midnight today; entries before it are always drained, later ones only once
		// cleansed.
		long tmPivot = new GregorianCalendar(gcNow.get(Calendar.YEAR), gcNow.get(Calendar.MONTH), gcNow.get(Calendar.DATE), 0, 0)
				.getTimeInMillis();
		// kinds 0/1: wifi with display on/off, 2/3: mobile with display on/off;
		// 4..7 hold the saved bytes (rx/tx) or the transfer counts (extended) of the same groups
		long[] arrRxDatapoints = new long[8];
		long[] arrTxDatapoints = new long[8];
		long[] arrExtendedDatapoints = new long[8];
		byte[] arrDatasize = new byte[8];
		byte[] arrExtendedDatasize = new byte[8];
		Formatter[] arrTrafficFm = new Formatter[8];
		Formatter[] arrExtendedFm = new Formatter[8];
		StringBuilder sbExtended = new StringBuilder();
		int idx;
		int trueTotalRecords;
		if (entries == null) {
			trueTotalRecords = 0;
		}
		else {
			// Entry count before draining, reported as M{}; N{} reports the count after.
			trueTotalRecords = entries.size();
		}
		boolean flagTopMissing = true;
		int count = 0;
		while (true) {
			// Each pass drains one day, so the loop ends when no qualifying entry is left; the
			// 100-pass cap only bounds it.
			if (++count > 100) {
				Logger.warn("RO.DataTrace", "toServerDataString: forced loop exit");
				break;
			}
			GregorianCalendar gcImportant = null;
			synchronized (entries) {
				for (Iterator<TrafficEntry> i = entries.iterator(); i.hasNext();) {
					TrafficEntry te = i.next();
					if ((te.isCleansed()) || (te.toCalendar(gcTmp).getTimeInMillis() < tmPivot)) {
						gcImportant = (GregorianCalendar) gcTmp.clone();
						break;
					}
				}
			}
			if (gcImportant == null) {
				break;
			}
			// Midnight of the qualifying entry's day; each hour slice is taken from it.
			GregorianCalendar gcBegin = new GregorianCalendar(gcImportant.get(Calendar.YEAR), gcImportant.get(Calendar.MONTH),
					gcImportant.get(Calendar.DAY_OF_MONTH));
			// maxTime stays at the end of the day; hours go from 23 down, and counted entries are
			// removed, so each slice only finds entries from its own hour onward that are still
			// left.
			long maxTime = gcBegin.getTimeInMillis() + 86400000L;
			boolean dayStarted = false;
			for (byte sliceIdx = 23; sliceIdx >= 0; sliceIdx--) {
				for (idx = 0; idx < 8; idx++) {
					arrRxDatapoints[idx] = 0;
					arrTxDatapoints[idx] = 0;
					arrDatasize[idx] = 0;
				}
				for (idx = 0; idx < 8; idx++) {
					arrExtendedDatapoints[idx] = 0;
					arrExtendedDatasize[idx] = 0;
				}
				gcBegin.set(Calendar.HOUR_OF_DAY, sliceIdx);
				long minTime = gcBegin.getTimeInMillis();
				if (minTime < maxTime) {
					synchronized (entries) {
						// Walking backwards keeps indexes of entries not yet visited valid when
						// removeEntry deletes the current one.
						for (idx = entries.size() - 1; idx >= 0; idx--) {
							TrafficEntry te = entries.get(idx);
							long timeRec = te.toCalendar(gcTmp).getTimeInMillis();
							if ((timeRec >= minTime) && (timeRec < maxTime)) {
								if ((te.isCleansed()) || (timeRec < tmPivot)) {
									if (te.isMobile) {
										if (te.isDisplayOn()) {
											arrRxDatapoints[2] += te.getRxBytes();
											arrTxDatapoints[2] += te.getTxBytes();
											arrExtendedDatapoints[2] += te.usageTime;
											arrExtendedDatapoints[6] += te.transfers;
											arrRxDatapoints[6] += te.getSavedRx();
											arrTxDatapoints[6] += te.getSavedTx();
										}
										else {
											arrRxDatapoints[3] += te.getRxBytes();
											arrTxDatapoints[3] += te.getTxBytes();
											arrExtendedDatapoints[3] += te.usageTime;
											arrExtendedDatapoints[7] += te.transfers;
											arrRxDatapoints[7] += te.getSavedRx();
											arrTxDatapoints[7] += te.getSavedTx();
										}
									}
									else {
										if (te.isDisplayOn()) {
											arrRxDatapoints[0] += te.getRxBytes();
											arrTxDatapoints[0] += te.getTxBytes();
											arrExtendedDatapoints[0] += te.usageTime;
											arrExtendedDatapoints[4] += te.transfers;
											arrRxDatapoints[4] += te.getSavedRx();
											arrTxDatapoints[4] += te.getSavedTx();
										}
										else {
											arrRxDatapoints[1] += te.getRxBytes();
											arrTxDatapoints[1] += te.getTxBytes();
											arrExtendedDatapoints[1] += te.usageTime;
											arrExtendedDatapoints[5] += te.transfers;
											arrRxDatapoints[5] += te.getSavedRx();
											arrTxDatapoints[5] += te.getSavedTx();
										}
									}
									// The entry's data is now in this slice's sums, so it is
									// folded into the aggregates and removed.
									removeEntry(idx, _startday);
								}
							}
						}
					}
					// Each slot with data gets rx then tx hex-encoded into its own Formatter, and
					// DataCodec.appendHexLength returns the size value stored for the slot header.
					byte trafficCount = 0;
					for (idx = 0; idx < 8; idx++) {
						if ((arrRxDatapoints[idx] != 0) || (arrTxDatapoints[idx] != 0)) {
							arrTrafficFm[idx] = new java.util.Formatter();
							arrDatasize[idx] = DataCodec.appendHexLength(arrTrafficFm[idx], arrRxDatapoints[idx],
									arrDatasize[idx]);
							arrDatasize[idx] = DataCodec.appendHexLength(arrTrafficFm[idx], arrTxDatapoints[idx],
									arrDatasize[idx]);
							trafficCount++;
						}
					}
					// usage times in seconds
					arrExtendedDatapoints[0] /= 1000;
					arrExtendedDatapoints[1] /= 1000;
					arrExtendedDatapoints[2] /= 1000;
					arrExtendedDatapoints[3] /= 1000;
					byte extendedCount = 0;
					for (idx = 0; idx < 8; idx++) {
						if (arrExtendedDatapoints[idx] != 0) {
							arrExtendedFm[idx] = new java.util.Formatter();
							arrExtendedDatasize[idx] = DataCodec.appendHexLength(arrExtendedFm[idx],
									arrExtendedDatapoints[idx], arrExtendedDatasize[idx]);
							extendedCount++;
						}
					}
					if ((trafficCount > 0) || (extendedCount > 0)) {
						// The uid header is written only once, before the first slice with data.
						if (flagTopMissing) {
							_sb.append("trace{");
							_sb.append("name{");
							_sb.append(appName);
							_sb.append("}");
							_sb.append("pck{");
							_sb.append(packageName);
							_sb.append("}");
							_sb.append("uid{");
							_sb.append(uid); //$NON-NLS-1$ //$NON-NLS-2$
							_sb.append("}");
							// For uids above 12 the package name is looked up again, and uidN{} is
							// added only when it differs from the stored name; null is written as
							// "null".
							if (uid > 12) {
								String packageName = _pckMgr.getPackageNameForUid(uid);
								if (packageName == null) {
									packageName = "null";
								}
								if (!this.packageName.equals(packageName)) {
									_sb.append("uidN{");
									_sb.append(ReportWriter.encodeName(packageName));
									_sb.append("}");
								}
							}
							flagTopMissing = false;
						}
						// The first slice with data of a day opens day{yyyyMMdd}, rxtx{ in _sb and
						// uc{ in the extended buffer.
						if (!dayStarted) {
							_sb.append("day{");
							_sb.append(dayFormat.format(gcBegin.getTime()));
							_sb.append("}");
							_sb.append("rxtx{");
							sbExtended.append("uc{");
							dayStarted = true;
						}
						if (trafficCount > 0) {
							// rxtx slice layout: hour, slot count, then for each slot its index,
							// its size value and its encoded rx and tx.
							Formatter fmDate = new Formatter(_sb);
							fmDate.format("%02x", sliceIdx); //$NON-NLS-1$
							fmDate.format("%02x", trafficCount); //$NON-NLS-1$
							for (idx = 0; idx < 8; idx++) {
								if (arrDatasize[idx] != 0) {
									fmDate.format("%02x", (byte) idx); //$NON-NLS-1$
									fmDate.format("%01x", arrDatasize[idx]); //$NON-NLS-1$
									// The flush pushes the header digits into _sb before the
									// slot's encoded data is appended.
									fmDate.flush();
									_sb.append(arrTrafficFm[idx].toString());
									arrTrafficFm[idx].close();
								}
							}
							fmDate.close();
						}
						if (extendedCount > 0) {
							Formatter fmTemp = new Formatter(sbExtended);
							fmTemp.format("%02x", sliceIdx); //$NON-NLS-1$
							fmTemp.format("%02x", extendedCount); //$NON-NLS-1$
							for (idx = 0; idx < 8; idx++) {
								byte exMask = arrExtendedDatasize[idx];
								if (exMask != 0) {
									// Extended slot header packs the slot index shifted left by
									// two with the size value in a single hex byte.
									fmTemp.format("%02x", (byte) ((idx << 2) | exMask)); //$NON-NLS-1$
									fmTemp.flush();
									sbExtended.append(arrExtendedFm[idx].toString());
									arrExtendedFm[idx].close();
								}
							}
							fmTemp.close();
						}
					}
				}
			}
			// Closes rxtx{ and appends the whole uc{} block after it, then resets the buffer for
			// the next day.
			if (dayStarted) {
				_sb.append("}");
				_sb.append(sbExtended.append("}"));
				sbExtended = new StringBuilder();
			}
		}
		// Aged aggregates are purged after draining, which may have just added to them.
		purgeOldAggregates();
		synchronized (entries) {
			// Removes any qualifying entry the day passes left, such as after the pass cap was
			// hit.
			for (idx = entries.size() - 1; idx >= 0; idx--) {
				TrafficEntry te = entries.get(idx);
				if ((te.isCleansed()) || (te.toCalendar(gcTmp).getTimeInMillis() < tmPivot)) {
					removeEntry(idx, _startday);
					Logger.warn("RO.DataTrace", "This should never occur: clean up entries: delete all entries older than today");
				}
			}
		}
		// The footer closes the trace{ record, so it is written only when a header was written.
		if (flagTopMissing == false) {
			_sb.append("dl{");
			// The nanoTime difference divided by 1E06 is the time spent in this call, in dl{}.
			_sb.append((int) ((SystemInfo.nanoTime() - triggerTm) / 1E06));
			_sb.append("}");
			_sb.append("M{");
			_sb.append(trueTotalRecords);
			_sb.append("}");
			_sb.append("N{");
			_sb.append(entries.size());
			_sb.append("}}");
		}
	}

	/**
	 * Writes the trace row, then one aggregation row per block with period types 1 for
	 * mobileDayBlocks, 0 for wifiDayBlocks and 2 for months, then one row per entry.
	 */
	public void saveTo(TrafficDatabase helper) {
		helper.insertTrace(
				uid,
				packageName,
				appName,
				monitored,
				packageResolved,
				appNameResolved,
				blocked
				);
		if (mobileDayBlocks != null) {
			for (Enumeration<Integer> e = mobileDayBlocks.keys(); e.hasMoreElements();) {
				Integer key = e.nextElement();
				insertAggregate(helper, 1, key, mobileDayBlocks.get(key));
			}
		}
		if (wifiDayBlocks != null) {
			for (Enumeration<Integer> e = wifiDayBlocks.keys(); e.hasMoreElements();) {
				Integer key = e.nextElement();
				insertAggregate(helper, 0, key, wifiDayBlocks.get(key));
			}
		}
		if (monthBlocks != null) {
			for (Enumeration<Integer> e = monthBlocks.keys(); e.hasMoreElements();) {
				Integer key = e.nextElement();
				insertAggregate(helper, 2, key, monthBlocks.get(key));
			}
		}
		synchronized (entries) {
			for (Iterator<TrafficEntry> it = entries.iterator(); it.hasNext();) {
				TrafficEntry e = it.next();
				helper.insertTraceEntryStatement.bindString(1, Integer.toString(uid));
				helper.insertTraceEntryStatement.bindLong(2, e.start);
				helper.insertTraceEntryStatement.bindLong(3, e.stop);
				// The start counter is stored as stop minus sum; loadFrom subtracts it back to
				// rebuild the sums.
				helper.insertTraceEntryStatement.bindLong(4, e.stopRxBytes - e.sumRxBytes);
				helper.insertTraceEntryStatement.bindLong(5, e.stopRxBytes);
				helper.insertTraceEntryStatement.bindLong(6, e.stopTxBytes - e.sumTxBytes);
				helper.insertTraceEntryStatement.bindLong(7, e.stopTxBytes);
				helper.insertTraceEntryStatement.bindString(8, Integer.toString(e.getType()));
				helper.insertTraceEntryStatement.bindLong(9, e.usageTime);
				helper.insertTraceEntryStatement.bindString(10, Integer.toString(e.transfers));
				helper.insertTraceEntryStatement.bindString(11, Boolean.toString(e.lastTransfer));
				helper.insertTraceEntryStatement.executeInsert();
			}
		}
	}

	/**
	 * Binds the block's four counters after the uid, period type and key, in the order loadFrom
	 * reads them.
	 */
	private void insertAggregate(TrafficDatabase helper, int _timePeriodType, int _timePeriodKey, TrafficBlock _block) {
		helper.insertTraceAggregationStatement.bindString(1, Integer.toString(uid));
		helper.insertTraceAggregationStatement.bindLong(2, _timePeriodType);
		helper.insertTraceAggregationStatement.bindLong(3, _timePeriodKey);
		helper.insertTraceAggregationStatement.bindLong(4, _block.mobileRx);
		helper.insertTraceAggregationStatement.bindLong(5, _block.mobileTx);
		helper.insertTraceAggregationStatement.bindLong(6, _block.wifiRx);
		helper.insertTraceAggregationStatement.bindLong(7, _block.wifiTx);
		helper.insertTraceAggregationStatement.executeInsert();
	}

	/**
	 * Rebuilds this object from the database: the trace row sets the uid and fields, then entries
	 * and aggregates are read for that uid; each query's failure is logged and does not stop the
	 * other one. Returns the loaded uid.
	 */
	int loadFrom(TrafficDatabase helper, int id) {
		uid = helper.loadTraceEntry(this, id);
		String[] uidValue = { Integer.valueOf(uid).toString() };
		String[] traceProjection = { "start", "stop", "startrxbytes", "stoprxbytes", "starttxbytes",
				"stoptxbytes", "type", "usagetime", "transfercounter", "lasttransfer" };
		try {
			Cursor c = helper.query("TraceEntries", traceProjection, "uid = ?", uidValue, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					long startRx = c.getLong(2);
					long stopRx = c.getLong(3);
					long startTx = c.getLong(4);
					long stopTx = c.getLong(5);
					// Example: start rx 200 and stop rx 700 give a sum of 500 bytes.
					long sumRx = stopRx - startRx;
					long sumTx = stopTx - startTx;
					long usageTime = c.getLong(7);
					int transfers = c.getInt(8);
					boolean lastTransfer = Boolean.parseBoolean(c.getString(9));
					TrafficEntry traceEntry =
							new TrafficEntry(c.getLong(0), c.getLong(1), sumRx, stopRx, sumTx, stopTx, c.getInt(6), usageTime, transfers, lastTransfer);
					entries.add(traceEntry);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Exception ex) {
			Logger.error("RO.DataTrace", ex, "TraceEntries.deserialize failed on UID " + uid);
		}
		try {
			// Columns are read by position from 2 to 7, so the table's column order must match the
			// order insertAggregate binds.
			Cursor c2 = helper.query("TraceAggregations", null, "uid = ?", uidValue, null, null, null, null);
			if (c2.moveToFirst()) {
				do {
					int timePeriodType = (int) c2.getLong(2);
					Integer timePeriodKey = (int) c2.getLong(3);
					long mobileRx = c2.getLong(4);
					long mobileTx = c2.getLong(5);
					long wifiRx = c2.getLong(6);
					long wifiTx = c2.getLong(7);
					TrafficBlock trafficBlock = new TrafficBlock(mobileRx, mobileTx, wifiRx, wifiTx);
					// Types 0 to 2 go back to the maps saveTo took them from; per-year rows are
					// dropped, and unknown types are logged and skipped.
					switch (timePeriodType) {
					case 0:
						wifiDayBlocks.put(timePeriodKey, trafficBlock);
						break;
					case 1:
						mobileDayBlocks.put(timePeriodKey, trafficBlock);
						break;
					case 2:
						monthBlocks.put(timePeriodKey, trafficBlock);
						break;
					case 3:
						/* per year (not really used) */
						Logger.debug("RO.DataTrace", "drop per-year aggregates");
						break;
					default:
						Logger.warn("RO.DataTrace", "deserialize, invalid TIME_PERIOD_TYPE: " + timePeriodType);
						break;
					}
				} while (c2.moveToNext());
			}
			c2.close();
		}
		catch (Exception ex) {
			Logger.error("RO.DataTrace", ex, "TraceEntries.deserialize of data aggreations failed on UID " + uid);
		}
		return uid;
	}

	/**
	 * Sums only entries not yet marked by markAllReported, placing each by its mobile flag.
	 */
	public TrafficCounts getTotals() {
		TrafficCounts res = new TrafficCounts();
		synchronized (entries) {
			for (TrafficEntry te : entries) {
				if ((!te.initialized)) {
					if (te.isMobile) {
						res.wifiRx += te.getRxBytes();
						res.wifiTx += te.getTxBytes();
					}
					else {
						res.mobileRx += te.getRxBytes();
						res.mobileTx += te.getTxBytes();
					}
				}
			}
		}
		return res;
	}

	/**
	 * Marks every current entry so that getTotals skips it from now on.
	 */
	void markAllReported() {
		synchronized (entries) {
			for (Iterator<TrafficEntry> iterator = entries.iterator(); iterator.hasNext();) {
				iterator.next().initialized = true;
			}
		}
	}

	private int dayKey(Calendar _cal) {
		// Example: year offset 124, zero-based month 2 and day 15 give 1240000 + 200 + 15 =
		// 1240215; keys sort in date order.
		return yearOffset(_cal) * 10000 + _cal.get(Calendar.MONTH) * 100 + _cal.get(Calendar.DAY_OF_MONTH);
	}

	private int monthKey(Calendar _cal) {
		// Example: year offset 124 and zero-based month 2 give 12400 + 2 = 12402.
		return yearOffset(_cal) * 100 + _cal.get(Calendar.MONTH);
	}

	private int yearOffset(Calendar _cal) {
		int offset = _cal.get(Calendar.YEAR);
		// Years before 1900 map to offset 0 so the key never goes negative.
		return offset < 1900 ? 0 : offset - 1900;
	}
}
