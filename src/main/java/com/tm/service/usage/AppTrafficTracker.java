/*
 * Keeps per-uid network byte histories, plus a device total (uid 1) and tethering buckets, as
 * lists of time-bucketed entries in one shared table guarded by a reentrant lock. collectUsage
 * feeds processTraffic, which reads device counters, turns them into deltas against stored
 * baselines, updates the total and tethering buckets and asks accumulateAppTraffic for per-app
 * figures. alignBlocks scales app entries so that they fit inside the matching total entry, then
 * merges neighbouring entries from the same hour. As a pending task, canExecute takes a snapshot,
 * execute writes it and finish drops it, while register rebuilds the table from the database and
 * from preference backups.
 */
package com.tm.service.usage;

import android.content.Intent;
import android.net.TrafficStats;
import android.util.SparseArray;

import com.tm.config2.FlagConfig;
import com.tm.consent.PendingTask;
import com.tm.consent.TrafficDatabase;
import com.tm.consent.TrafficUids;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.TelephonyMonitor;
import com.tm.monitoring.UidTrafficStats;
import com.tm.network2.NetStatsReader;
import com.evrezo.observer.IntentListener;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PackageInfoProvider;
import com.tm.service.TetheringTracker;
import com.tm.service.TrafficCounters;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One object plays three roles: package listener, usage collector driven by uid lists, and pending
 * database task. All three share uidStats, the counter baselines and the running deltas.
 */
public class AppTrafficTracker implements IntentListener, UsageCollector, PendingTask {
	/**
	 * Reentrant because locked paths nest: removeUidStats holds it while calling flush, which
	 * takes it again.
	 */
	private final ReentrantLock lock;
	/**
	 * Maps each uid to its entry list. initDefaultUids seeds the total bucket 1, the tethering
	 * buckets 5, 7, 10 and 11, and two system servers. App uids are added the first time they
	 * report traffic.
	 */
	private final Hashtable<Integer, UidTraceEntries> uidStats;
	/**
	 * Filled by canExecute and written by execute, so the database write works on a separate table
	 * rather than the live one. finish empties it.
	 */
	private Hashtable<Integer, UidTraceEntries> savedUidStats = new Hashtable<Integer, UidTraceEntries>();

	/**
	 * Set in register. restoreTotalTraffic stamps its rebuilt total entries with this date's time.
	 */
	private Date dayStart;

	/**
	 * In flush only Day selects getMonthSummary. Any other value, including the default Month,
	 * takes getBillingSummary with periodIndex. dumpTo also passes periodIndex to
	 * appendServerData.
	 */
	private int periodIndex = 1;
	private Granularity period = Granularity.Month;
	/**
	 * Passed to every updateEntry call. It starts from the power provider's screen state and
	 * changes only through setEnabled.
	 */
	private boolean displayOn;

	/**
	 * Cleared and refilled on each accumulateAppTraffic pass with the totals of uids above 12 that
	 * have non-zero traffic. saveBackup serialises it into bck.dapps.
	 */
	private final SparseArray<TrafficCounts> uidSnapshots;
	/**
	 * Built by flush in step with packageNames, so index n in both lists refers to the same
	 * summary.
	 */
	private List<UidTotals> displayBlocks;
	private List<String> packageNames;
	/**
	 * Size of the last uid list given to collectUsage. dumpTo reports it as UIDsReg.
	 */
	private int uidCount;

	/**
	 * Only consulted below SDK 24, where processTraffic refreshes it on every pass.
	 */
	private TetheringTracker tetheringCounter;
	/**
	 * True for a fixed list of device model prefixes. For those devices readCounters takes the
	 * figures through NetStatsReader and legacyStats instead of TrafficStats.
	 */
	private boolean legacyDevice = false;

	private com.tm.network2.TrafficCounters legacyStats = null;

	/**
	 * One reading of the four device-wide byte counters. It is reused between passes by calling
	 * reset.
	 */
	private static class TrafficSnapshot {
		long totalRx;
		long totalTx;
		long mobileRx;
		long mobileTx;

		TrafficSnapshot() {
			reset();
		}

		void reset() {
			totalRx = 0;
			totalTx = 0;
			mobileRx = 0;
			mobileTx = 0;
		}
	}

	private TrafficSnapshot snapshot;
	/**
	 * Baselines for the delta computation, where -1 means no reading yet. processTraffic accepts a
	 * total baseline of 0 or more, but a mobile baseline only above 0, so a zero mobile baseline
	 * also counts as unset.
	 */
	private long lastTotalRx = -1;
	private long lastMobileRx = -1;
	private long lastTotalTx = -1;
	private long lastMobileTx = -1;
	/**
	 * Running mobile and WiFi byte sums since the last canExecute or reset. saveBackup stores them
	 * under bck.dm* and bck.dw* so that restoreTotalTraffic can rebuild the total bucket after a
	 * restart.
	 */
	private long deltaMobileRx = 0;
	private long deltaMobileTx = 0;
	private long deltaWifiRx = 0;
	private long deltaWifiTx = 0;
	/**
	 * elapsedRealtime of the last saveBackup. It is compared in processTraffic to allow at most
	 * one backup per minute.
	 */
	private long lastSaveTime = 0;

	/**
	 * The four trace flags default to true, may be overridden from FlagConfig in the constructor,
	 * and can be changed through the setters. With all four false, processTraffic returns at once.
	 */
	private boolean traceAppsMobile = true;
	private boolean traceAppsWifi = true;
	private boolean traceTotalMobile = true;
	private boolean traceTotalWifi = true;
	private boolean removeOnUninstall = false;

	public AppTrafficTracker() {
		lock = new ReentrantLock();

		if (android.os.Build.MODEL != null
				&& (android.os.Build.MODEL.startsWith("GT-S5570")
						|| android.os.Build.MODEL.startsWith("GT-S5660")
						|| android.os.Build.MODEL.startsWith("GT-S5670") || android.os.Build.MODEL
						.startsWith("GT-S5830"))) {
			legacyDevice = true;
			legacyStats = new com.tm.network2.TrafficCounters();
		} else {
			legacyDevice = false;
		}

		// The table must exist before initDefaultUids fills it.
		snapshot = new TrafficSnapshot();
		uidStats = new Hashtable<Integer, UidTraceEntries>(30);
		FlagConfig info = NetPerformMonitor.getFlagConfig();
		if (info != null) {
			traceAppsMobile = info.isDataAppsMobile();
			traceAppsWifi = info.isDataAppsWifi();
			traceTotalMobile = info.isDataTotalMobile();
			traceTotalWifi = info.isDataTotalWifi();
			removeOnUninstall = info.isDataAppsCleanup();
		}
		initDefaultUids();
		displayOn = RuntimeHub.getPowerProvider().isScreenOn();
		uidSnapshots = new SparseArray<TrafficCounts>(10);
		tetheringCounter = new TetheringTracker();

		// Registration comes last, because a removal callback leads through flush and alignBlocks
		// into processTraffic, which needs the snapshot and tethering tracker built above.
		registerListener();
	}

	@Override
	public void reset() {
		lock.lock();
		try {
			deltaWifiRx = 0;
			deltaWifiTx = 0;
			deltaMobileRx = 0;
			deltaMobileTx = 0;
			lastMobileRx = -1;
			lastMobileTx = -1;
			try {
				PrefsEditor prefs = new PrefsEditor();
				prefs.putLong("bck.mr", -1L);
				prefs.putLong("bck.mt", -1L);
				prefs.putLong("bck.tr", -1L);
				prefs.putLong("bck.tt", -1L);
				prefs.putLong("bck.dmr", 0L);
				prefs.putLong("bck.dmt", 0L);
				prefs.putLong("bck.dwr", 0L);
				prefs.putLong("bck.dwt", 0L);
				prefs.apply();
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			}
			initDefaultUids();
			notifyUsageChanged();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clears the table first, so anything loaded earlier is lost. Each default bucket gets
	 * monitored set to false, and flush lists only buckets with that flag false.
	 */
	private void initDefaultUids() {
		uidStats.clear();
		UidTraceEntries bucket0 = new UidTraceEntries(1, "Total Traffic");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
		bucket0 = new UidTraceEntries(5, "Tethering Traffic (WiFi Hotspot)");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
		bucket0 = new UidTraceEntries(7, "Tethering Traffic (USB)");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
		bucket0 = new UidTraceEntries(10, "Tethering Traffic (BlueTooth)");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
		bucket0 = new UidTraceEntries(11, "Tethering Traffic (Unknown)");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
		bucket0 = new UidTraceEntries(1013, "Android Media Server");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
		bucket0 = new UidTraceEntries(1019, "Android DRM Server");
		bucket0.monitored = false;
		uidStats.put(bucket0.getUid(), bucket0);
	}

	@Override
	public void dumpTo(StringBuilder json) {
		lock.lock();
		try {
			// Start of the timing reported as dl, the milliseconds spent on this dump.
			long start = SystemInfo.elapsedRealtime();
			removeStaleUids();
			alignBlocks();
			PackageInfoProvider packageNameResolver = RuntimeHub
					.getPackageProvider();
			StringBuilder sb = new StringBuilder();
			for (UidTraceEntries traffic : uidStats.values()) {
				traffic.appendServerData(sb, periodIndex, packageNameResolver);
			}
			if (sb.length() > 0) {
				json.append("AppData{v{");
				json.append(3);
				json.append("}");
				if (uidStats != null) {
					json.append("UIDs{");
					json.append(uidStats.size());
					json.append("}");
				}
				if (displayBlocks != null) {
					json.append("UIDsVis{");
					json.append(displayBlocks.size());
					json.append("}");
				}
				json.append("UIDsReg{");
				json.append(uidCount);
				json.append("}");
				json.append(sb.toString());
				json.append("dl{");
				json.append(SystemInfo.elapsedRealtime() - start);
				json.append("}");
				if (tetheringCounter != null) {
					json.append("tif{");
					json.append(tetheringCounter.getKnownInterfaces());
					json.append("}");
				}
				json.append("}");
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
			// On failure an exception tag with the message is appended after whatever was already
			// written.
			json.append("}exception{");
			json.append(e.getMessage());
			json.append("}");
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A non-zero forceAdd lets processTraffic run without a uid list and pulls every known uid
	 * into the pass. register passes 16 and alignBlocks passes 2.
	 */
	private void updateTrafficNoUids(long time, boolean isMobile, int forceAdd) {
		processTraffic(null, time, isMobile, forceAdd);
	}

	@Override
	public void collectUsage(List<Integer> uidsList, long time, boolean isMobile) {
		lock.lock();
		try {
			if (uidsList != null) {
				uidCount = uidsList.size();
			}
			processTraffic(uidsList, time, isMobile, 0);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reset first, so on a legacy device at SDK 29 or above all four fields stay zero.
	 */
	private void readCounters(TrafficSnapshot counters) {
		counters.reset();
		if (!legacyDevice) {
			counters.totalRx = TrafficStats.getTotalRxBytes();
			counters.mobileRx = TrafficStats.getMobileRxBytes();
			counters.totalTx = TrafficStats.getTotalTxBytes();
			counters.mobileTx = TrafficStats.getMobileTxBytes();
		} else {
			if (RuntimeHub.getSdkVersion() < 29) {
				NetStatsReader.updateTrafficCounters(legacyStats);
				counters.totalRx = legacyStats.getTotalRx();
				counters.mobileRx = legacyStats.getMobileRx();
				counters.totalTx = legacyStats.getTotalTx();
				counters.mobileTx = legacyStats.getMobileTx();
			}
		}
	}

	/**
	 * Main pass. It turns counter readings into deltas, credits them to the total bucket, the app
	 * buckets and, below SDK 24, the tethering buckets. It then notifies the session and may save
	 * a backup. Any exception is reported and ends the pass.
	 */
	private void processTraffic(List<Integer> uids, long time,
			boolean isMobile, int forceAdd) {
		if (!traceAppsMobile && !traceAppsWifi && !traceTotalMobile
				&& !traceTotalWifi) {
			return;
		}

		// A null list with forceAdd 0 leaves nothing to attribute.
		if (uids == null) {
			if (forceAdd == 0) {
				return;
			}
		}

		try {
			readCounters(snapshot);

			long rxDiff = -1;
			long rxMobileDiff = -1;
			long txDiff = -1;
			long txMobileDiff = -1;
			// A delta stays -1 when there is no baseline. For example, a total rx baseline of 1000
			// and a reading of 1500 give rxDiff 500.
			if (lastTotalRx >= 0 && lastTotalTx >= 0) {
				rxDiff = snapshot.totalRx - lastTotalRx;
				txDiff = snapshot.totalTx - lastTotalTx;
			}
			if (lastMobileRx > 0 && lastMobileTx > 0) {
				rxMobileDiff = snapshot.mobileRx - lastMobileRx;
				txMobileDiff = snapshot.mobileTx - lastMobileTx;
			}

			// mobile deltas more than 10% above the total deltas are not trusted
			if ((rxMobileDiff > rxDiff * 1.1) || (txMobileDiff > txDiff * 1.1)) {
				rxMobileDiff = -1;
				txMobileDiff = -1;
			}

			// A negative or unset delta, for instance a reading below its baseline, counts as zero
			// traffic and resets the baseline to the current reading.
			if (rxDiff < 0 || txDiff < 0) {
				rxDiff = 0;
				txDiff = 0;
				lastTotalRx = snapshot.totalRx;
				lastTotalTx = snapshot.totalTx;
			}
			if (rxMobileDiff < 0 || txMobileDiff < 0) {
				rxMobileDiff = 0;
				txMobileDiff = 0;
				lastMobileRx = snapshot.mobileRx;
				lastMobileTx = snapshot.mobileTx;
			}

			// The delta credited to bucket 1 is chosen by the network type of its last entry; the
			// current isMobile is used only when the bucket is empty. The mobile path moves the
			// mobile baselines and deltas. The WiFi path credits the total deltas. Total baselines
			// advance in both cases, and updateEntry's return value replaces forceAdd for the rest
			// of the pass.
			if (traceTotalMobile || traceTotalWifi) {
				UidTraceEntries bucket = uidStats.get(1);
				if (bucket != null) {
					TrafficEntry entry = bucket.lastEntry();
					boolean lastMobile;
					if (entry != null) {
						lastMobile = entry.isMobile;
					} else {
						lastMobile = isMobile;
					}
					if (lastMobile && traceTotalMobile) {
						forceAdd = bucket.updateEntry(time, isMobile,
								rxMobileDiff, txMobileDiff, displayOn,
								forceAdd, "total traffic");
						lastMobileRx = snapshot.mobileRx;
						lastMobileTx = snapshot.mobileTx;
						deltaMobileRx += rxMobileDiff;
						deltaMobileTx += txMobileDiff;
					} else if (!lastMobile && traceTotalWifi) {
						forceAdd = bucket.updateEntry(time, isMobile, rxDiff,
								txDiff, displayOn, forceAdd, "total traffic");
						deltaWifiRx += rxDiff;
						deltaWifiTx += txDiff;
					}
					lastTotalRx = snapshot.totalRx;
					lastTotalTx = snapshot.totalTx;
				}
			}

			// With a non-zero forceAdd every known uid joins the pass. When the caller gave a
			// list, the uids are appended to that same list.
			List<Integer> activeUids = uids;
			if (activeUids == null) {
				activeUids = new ArrayList<Integer>(uidStats.size());
			}
			if (forceAdd != 0) {
				Enumeration<Integer> keys = uidStats.keys();
				while (keys.hasMoreElements()) {
					Integer key = keys.nextElement();
					if (!activeUids.contains(key)) {
						activeUids.add(key);
					}
				}
			}

			accumulateAppTraffic(time, isMobile, forceAdd, activeUids);

			// The interface type picks which tethering bucket receives the tracker's delta: 1
			// gives 5, 2 gives 7, 3 gives 10 and 4 gives 11. The other buckets get zero-byte
			// updates with the same time and forceAdd. The hotspot bucket is always recorded as
			// mobile.
			if (RuntimeHub.getSdkVersion() < 24) {
				tetheringCounter.refresh();
				if (tetheringCounter.getInterfaceType() == 1) {
					addTetheringTraffic(5, tetheringCounter.getRxDelta(),
							tetheringCounter.getTxDelta(), time, true, forceAdd);
				} else {
					addTetheringTraffic(5, 0, 0, time, true, forceAdd);
				}

				if (tetheringCounter.getInterfaceType() == 2) {
					addTetheringTraffic(7, tetheringCounter.getRxDelta(),
							tetheringCounter.getTxDelta(), time, isMobile,
							forceAdd);
				} else {
					addTetheringTraffic(7, 0, 0, time, isMobile, forceAdd);
				}

				if (tetheringCounter.getInterfaceType() == 3) {
					addTetheringTraffic(10, tetheringCounter.getRxDelta(),
							tetheringCounter.getTxDelta(), time, isMobile,
							forceAdd);
				} else {
					addTetheringTraffic(10, 0, 0, time, isMobile, forceAdd);
				}

				if (tetheringCounter.getInterfaceType() == 4) {
					addTetheringTraffic(11, tetheringCounter.getRxDelta(),
							tetheringCounter.getTxDelta(), time, isMobile,
							forceAdd);
				} else {
					addTetheringTraffic(11, 0, 0, time, isMobile, forceAdd);
				}
			}

			notifyUsageChanged();

			long now = SystemInfo.elapsedRealtime();
			// With lastSaveTime starting at 0, the first backup happens once elapsedRealtime
			// passes 60000 ms. After that, a backup happens at most once per minute.
			long diffTime = Math.abs(now - lastSaveTime);
			if (diffTime > 60L * 1000L) {
				lastSaveTime = now;
				saveBackup();
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	/**
	 * A uid missing from the table is skipped without any entry.
	 */
	private void addTetheringTraffic(int uid, long rxDiff, long txDiff,
			long time, boolean isMobile, int forceAdd) {
		UidTraceEntries bucket = uidStats.get(uid);
		if (bucket != null) {
			bucket.updateEntry(time, isMobile, rxDiff, txDiff, displayOn,
					forceAdd, "tethering traffic");
		}
	}

	/**
	 * Stores the running deltas and one row per app snapshot in the form
	 * uid|wifiRx|wifiTx|mobileRx|mobileTx#, for example 10123|500|20|0|0#. restoreAppTraffic
	 * accepts only rows with exactly five fields.
	 */
	private void saveBackup() {
		try {
			PrefsEditor prefs = new PrefsEditor();
			prefs.putLong("bck.dmr", deltaMobileRx);
			prefs.putLong("bck.dmt", deltaMobileTx);
			prefs.putLong("bck.dwr", deltaWifiRx);
			prefs.putLong("bck.dwt", deltaWifiTx);
			if (uidSnapshots != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < uidSnapshots.size(); i++) {
					int uid = uidSnapshots.keyAt(i);
					TrafficCounts counts = uidSnapshots.valueAt(i);
					sb.append(uid);
					sb.append("|");
					sb.append(counts.wifiRx);
					sb.append("|");
					sb.append(counts.wifiTx);
					sb.append("|");
					sb.append(counts.mobileRx);
					sb.append("|");
					sb.append(counts.mobileTx);
					sb.append("#");
				}
				prefs.putString("bck.dapps", sb.toString());
			}
			prefs.apply();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	/**
	 * Proceeds only when the current network type is traced, that is traceAppsMobile on mobile or
	 * traceAppsWifi otherwise.
	 */
	private void accumulateAppTraffic(long time, boolean isMobile,
			int forceAdd, List<Integer> uids) {
		if ((!traceAppsMobile || !isMobile) && (!traceAppsWifi || isMobile)) {
			return;
		}

		try {
			uidSnapshots.clear();
			UidTraceEntries bucket;
			long now = SystemInfo.getCurrentTime();
			for (int uid : uids) {
				long byteRead = UidTrafficStats.getRxBytes(uid, now);
				long byteSent = UidTrafficStats.getTxBytes(uid, now);

				// Uids reporting no bytes in either direction get no update and no bucket.
				if (byteRead > 0 || byteSent > 0) {
					try {
						bucket = uidStats.get(uid);
					} catch (Exception e) {
						NetPerformMonitor.reportError(e);
						continue;
					}
					// A new bucket resolves its names and takes its first entry before it is
					// stored, so a failure in either step leaves no bucket behind.
					if (bucket == null) {
						try {
							bucket = new UidTraceEntries(uid);
							bucket.resolveNames();
							bucket.updateEntry(time, isMobile, byteRead,
									byteSent, displayOn, forceAdd, null);
							uidStats.put(uid, bucket);
						} catch (Exception e) {
							NetPerformMonitor.reportError(e);
							continue;
						}
					} else {
						bucket.updateEntry(time, isMobile, byteRead,
								byteSent, displayOn, forceAdd, null);
					}

					// Only uids above 12 with some non-zero total enter the snapshot that
					// saveBackup persists.
					if (uid > 12) {
						TrafficCounts total2 = bucket.getTotals();
						if (total2.wifiRx > 0 || total2.wifiTx > 0 || total2.mobileRx > 0
								|| total2.mobileTx > 0)
							uidSnapshots.put(uid, total2);
					}
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	/**
	 * Resumes collection on the current session when one exists; otherwise it does nothing.
	 */
	private void notifyUsageChanged() {
		TelephonyMonitor ti = NetPerformMonitor.getSession();
		if (ti != null) {
			ti.resumeCollection();
		}
	}

	/**
	 * Drops buckets for uids above 12 that TrafficUids does not know and that have no package
	 * name. Uids of 100000 and above are kept, which preserves the buckets relocated by
	 * removeUidStats. Without a package provider nothing is removed.
	 */
	private void removeStaleUids() {
		PackageInfoProvider packageResolver = RuntimeHub.getPackageProvider();
		if (packageResolver == null) {
			return;
		}
		Enumeration<Integer> uids = uidStats.keys();
		while (uids.hasMoreElements()) {
			Integer key = uids.nextElement();
			int uid = key;
			if (uid > 12 && !TrafficUids.isKnownUid(uid)
					&& packageResolver.getPackageNameForUid(key) == null) {
				if (uid < 100000) {
					uidStats.remove(key);
				}
			}
		}
	}

	/**
	 * The new map holds the same bucket objects as the table, so changes to a bucket are seen on
	 * both sides.
	 */
	public Map<Integer, UidTraceEntries> getUidStats() {
		return new HashMap<Integer, UidTraceEntries>(uidStats);
	}

	@Override
	public void flush() {
		lock.lock();
		try {
			alignBlocks();
			SystemInfo.elapsedRealtime();
			UidTotals tapsTotal = new UidTotals(3, true, false);
			removeStaleUids();

			int uids = uidStats.size();
			displayBlocks = new ArrayList<UidTotals>(uids);
			packageNames = new ArrayList<String>(uids);
			UidTotals totalBucket = null;

			UidTotals total;
			UidTotals tetherHotspot = null;
			UidTotals tetherUsb = null;
			UidTotals tetherBt = null;
			UidTotals tetherUnknown = null;
			Enumeration<Integer> keys = uidStats.keys();
			while (keys.hasMoreElements()) {
				Integer key = keys.nextElement();
				UidTraceEntries bucket = uidStats.get(key);
				// The total bucket follows the same rule, so without recent total traffic no
				// remainder block is added.
				if (!bucket.monitored) {
					if (!bucket.hasRecentTraffic()) {
						continue;
					}
					if (period == Granularity.Day) {
						total = bucket.getMonthSummary();
					} else {
						total = bucket.getBillingSummary(periodIndex);
					}
					if (bucket.getUid() >= 12) {
						tapsTotal.add(total);
					} else if (bucket.getUid() == 1) {
						totalBucket = total;
					} else if (bucket.getUid() == 5) {
						tetherHotspot = total;
					} else if (bucket.getUid() == 7) {
						tetherUsb = total;
					} else if (bucket.getUid() == 10) {
						tetherBt = total;
					} else if (bucket.getUid() == 11) {
						tetherUnknown = total;
					}
					displayBlocks.add(total);
					String packageName = RuntimeHub.getPackageProvider()
							.getPackageNameForUid(total.getUid());
					// A placeholder name keeps packageNames the same length as displayBlocks.
					if (packageName == null) {
						packageName = "Package name unknown";
					}
					packageNames.add(packageName);
				}
			}

			// remaining traffic not attributed to apps or tethering
			if (totalBucket != null) {
				// Example: a total of 100 MB, apps 70 MB and hotspot 10 MB leave 20 MB. If apps
				// reach 120 MB, the negative result is clamped to 0.
				total = new UidTotals(6, false, false);
				total.copyFrom(totalBucket);
				total.subtract(tapsTotal);
				if (tetherHotspot != null) {
					total.subtract(tetherHotspot);
				}
				if (tetherUsb != null) {
					total.subtract(tetherUsb);
				}
				if (tetherUnknown != null) {
					total.subtract(tetherUnknown);
				}
				if (tetherBt != null) {
					total.subtract(tetherBt);
				}
				total.clampNonNegative();
				displayBlocks.add(total);
				String packageName = RuntimeHub.getPackageProvider()
						.getPackageNameForUid(6);
				packageNames.add(packageName);
			}

		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Aligns the table, then builds a new UidTraceEntries from each bucket for the snapshot. Each
	 * original bucket is marked as reported only after its copy is made.
	 */
	private Hashtable<Integer, UidTraceEntries> snapshotUidStats() {
		Hashtable<Integer, UidTraceEntries> statsNew = new Hashtable<Integer, UidTraceEntries>(
				uidStats.size());
		lock.lock();
		try {
			removeStaleUids();
			alignBlocks();
			Enumeration<Integer> keys = uidStats.keys();
			while (keys.hasMoreElements()) {
				Integer key = keys.nextElement();
				UidTraceEntries bucket = uidStats.get(key);
				UidTraceEntries copy = new UidTraceEntries(bucket);
				statsNew.put(key, copy);
				bucket.markAllReported();
			}
		} catch (Exception e) {
		} finally {
			lock.unlock();
		}
		return statsNew;
	}

	@Override
	public void execute(TrafficDatabase helper) throws Exception {
		helper.saveTraceEntries(savedUidStats);
	}

	@Override
	public boolean canExecute() {
		savedUidStats = snapshotUidStats();
		deltaMobileRx = 0;
		deltaMobileTx = 0;
		deltaWifiRx = 0;
		deltaWifiTx = 0;
		try {
			PrefsEditor prefs = new PrefsEditor();
			if (lastMobileRx > 0) {
				prefs.putLong("bck.mr", lastMobileRx);
			}
			if (lastMobileTx > 0) {
				prefs.putLong("bck.mt", lastMobileTx);
			}
			if (lastTotalRx > 0) {
				prefs.putLong("bck.tr", lastTotalRx);
			}
			if (lastTotalTx > 0) {
				prefs.putLong("bck.tt", lastTotalTx);
			}
			prefs.putLong("bck.dmr", deltaMobileRx);
			prefs.putLong("bck.dmt", deltaMobileTx);
			prefs.putLong("bck.dwr", deltaWifiRx);
			prefs.putLong("bck.dwt", deltaWifiTx);
			prefs.apply();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return true;
	}

	@Override
	public void finish() {
		savedUidStats.clear();
	}

	@Override
	public void register(TrafficDatabase helper) {
		long now = SystemInfo.getCurrentTime();
		dayStart = SystemInfo.currentDate();
		lock.lock();
		try {
			initDefaultUids();
			int count = helper.countTraceEntries();

			for (int n = 0; n < count; n++) {
				UidTraceEntries traffic = new UidTraceEntries();
				int uid = traffic.loadFrom(helper, n + 1);
				uidStats.put(uid, traffic);
			}
			restoreTotalTraffic(now);
			restoreAppTraffic(now);

			updateTrafficNoUids(SystemInfo.getCurrentTime(),
					NetworkUtils.isMobileConnection(false), 16);
			notifyUsageChanged();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Adds up to two entries stamped with dayStart to bucket 1. The WiFi entry comes from the
	 * saved WiFi deltas. The mobile entry comes from the current counters minus the saved mobile
	 * baselines, or from the saved mobile deltas when that difference is implausible.
	 */
	private void restoreTotalTraffic(long now) {
		TrafficEntry entryMobile = null;
		TrafficEntry entryTotal = null;

		try {
			UidTraceEntries total = uidStats.get(1);
			if (total == null) {
				return;
			}

			deltaMobileRx = AppPrefs.getLong("bck.dmr", 0L);
			deltaMobileTx = AppPrefs.getLong("bck.dmt", 0L);
			deltaWifiRx = AppPrefs.getLong("bck.dwr", 0L);
			deltaWifiTx = AppPrefs.getLong("bck.dwt", 0L);
			long prevDayMobileRx = AppPrefs.getLong("bck.mr", -1L);
			long prevDayMobileTx = AppPrefs.getLong("bck.mt", -1L);
			long prevDayRx = AppPrefs.getLong("bck.tr", -1L);
			long prevDayTx = AppPrefs.getLong("bck.tt", -1L);

			if (deltaWifiRx < 0)
				deltaWifiRx = 0;
			if (deltaWifiTx < 0)
				deltaWifiTx = 0;

			if (deltaWifiRx > 0 || deltaWifiTx > 0) {
				// Marked cleansed, so alignBlocks neither scales against it nor uses it as a total
				// block.
				entryTotal = new TrafficEntry(dayStart.getTime(), 0, 0, false,
						false);
				entryTotal.sumRxBytes = deltaWifiRx;
				entryTotal.sumTxBytes = deltaWifiTx;
				entryTotal.setCleansed(true);
			}

			readCounters(snapshot);

			long rxDiffMobile = 0;
			long txDiffMobile = 0;
			long rxDiffTotal = 0;
			long txDiffTotal = 0;
			if (prevDayMobileRx >= 0 && prevDayMobileTx >= 0) {
				rxDiffMobile = snapshot.mobileRx - prevDayMobileRx;
				txDiffMobile = snapshot.mobileTx - prevDayMobileTx;
			}
			if (prevDayRx >= 0 && prevDayTx >= 0) {
				rxDiffTotal = snapshot.totalRx - prevDayRx;
				txDiffTotal = snapshot.totalTx - prevDayTx;
			}

			// fall back to the saved mobile deltas if the counter differences are implausible
			if (rxDiffMobile + txDiffMobile < deltaMobileRx + deltaMobileTx
					|| rxDiffMobile > rxDiffTotal * 1.1
					|| txDiffMobile > txDiffTotal * 1.1) {
				rxDiffMobile = deltaMobileRx;
				txDiffMobile = deltaMobileTx;
			}

			if (rxDiffMobile < 0)
				rxDiffMobile = 0;
			if (txDiffMobile < 0)
				txDiffMobile = 0;

			if (rxDiffMobile > 0 || txDiffMobile > 0) {
				entryMobile = new TrafficEntry(dayStart.getTime(), 0, 0, true,
						false);
				entryMobile.sumRxBytes = rxDiffMobile;
				entryMobile.sumTxBytes = txDiffMobile;
				entryMobile.cleansed = true;
			}
		} catch (Exception e) {
		}
		// Runs outside the try, so entries built before a failure are still added.
		UidTraceEntries total = uidStats.get(1);
		if (total != null) {
			if (entryTotal != null) {
				total.addEntry(entryTotal);
			}
			if (entryMobile != null) {
				total.addEntry(entryMobile);
			}
		}
	}

	/**
	 * An empty backup splits into a single empty row, which the length check skips. A field that
	 * does not parse as an int, including a value beyond the int range, makes only that row be
	 * skipped.
	 */
	private void restoreAppTraffic(long now) {
		String appsData = AppPrefs.getStringOrDefault("bck.dapps", "");
		String[] rows = appsData.split("#");
		if (rows == null || rows.length <= 0) {
			return;
		}
		for (String row : rows) {
			if (row != null && row.length() > 0) {
				String[] items = row.split("\\|");
				if (items != null && items.length == 5) {
					try {
						int uid = Integer.valueOf(items[0]);
						int rxWiFi = Integer.valueOf(items[1]);
						int txWiFi = Integer.valueOf(items[2]);
						int rxMobile = Integer.valueOf(items[3]);
						int txMobile = Integer.valueOf(items[4]);
						TrafficEntry entry;
						UidTraceEntries trace = uidStats.get(uid);
						if (trace == null) {
							trace = new UidTraceEntries(uid);
							trace.resolveNames();
							uidStats.put(uid, trace);
						}
						if (rxWiFi > 0 || txWiFi > 0) {
							// Each restored entry spans from now - 1 to now and is marked
							// cleansed, so alignBlocks will not scale it again.
							entry = new TrafficEntry(now - 1, now, rxWiFi,
									rxWiFi, txWiFi, txWiFi, 3, 1L, 1, true);
							entry.cleansed = true;
							entry.valid = true;
							entry.initialized = false;
							trace.addEntry(entry);
						}
						if (rxMobile > 0 || txMobile > 0) {
							entry = new TrafficEntry(now - 1, now, rxMobile,
									rxMobile, txMobile, txMobile, 1, 1L, 1, true);
							entry.cleansed = true;
							entry.valid = true;
							entry.initialized = false;
							trace.addEntry(entry);
						}
					} catch (NumberFormatException nfe) {
					}
				}
			}
		}
	}

	/**
	 * Needs bucket 1 to exist. A forced update first records the current counters. Then each
	 * uncleansed total entry except the newest has the uncleansed app and tethering entries
	 * starting inside its [start, stop) range scaled against it. Entries of uid 2 that start
	 * before its stop are only marked cleansed.
	 */
	void alignBlocks() {
		UidTraceEntries total = uidStats.get(1);

		TrafficEntry breakBlock;

		updateTrafficNoUids(SystemInfo.getCurrentTime(),
				NetworkUtils.isMobileConnection(false), 2);

		PriorityQueue<TrafficEntry> rx = new PriorityQueue<TrafficEntry>(10,
				new EntryComparator(1));
		PriorityQueue<TrafficEntry> tx = new PriorityQueue<TrafficEntry>(10,
				new EntryComparator(2));

		List<TrafficEntry> totalBlocks = total.getEntries();
		// The newest total entry is left for a later pass.
		for (int n = 0; n < totalBlocks.size() - 1; n++) {
			breakBlock = totalBlocks.get(n);
			if (!breakBlock.isCleansed()) {
				long rxSum = 0;
				long txSum = 0;
				Enumeration<Integer> keys = uidStats.keys();
				while (keys.hasMoreElements()) {
					Integer key = keys.nextElement();
					int uid = key;
					if (uid >= 12 || uid == 5 || uid == 7 || uid == 10
							|| uid == 11) {
						UidTraceEntries bucket = uidStats.get(key);
						List<TrafficEntry> list = bucket.getEntries();
						Iterator<TrafficEntry> i = list.iterator();
						while (i.hasNext()) {
							TrafficEntry blk = i.next();
							if (!blk.isCleansed()) {
								if (blk.start >= breakBlock.start
										&& blk.start < breakBlock.stop) {
									rx.add(blk);
									tx.add(blk);
									rxSum += blk.getRxBytes();
									txSum += blk.getTxBytes();
								}
							}
						}
					} else if (uid == 2) {
						UidTraceEntries bucket = uidStats.get(key);
						List<TrafficEntry> list = bucket.getEntries();
						Iterator<TrafficEntry> i = list.iterator();
						while (i.hasNext()) {
							TrafficEntry blk = i.next();
							if (!blk.isCleansed()) {
								if (blk.start < breakBlock.stop) {
									blk.setCleansed(true);
								}
							}
						}
					}
				}

				// The total entry is marked cleansed, so it is not processed again.
				breakBlock.setCleansed(true);

				// scale the app blocks overlapping this total block, smallest first, once half of the total is used up
				TrafficEntry dataE;
				long rxBytesFinal = breakBlock.getRxBytes();
				long txBytesFinal = breakBlock.getTxBytes();
				long rxLimit = rxBytesFinal / 2;
				long txLimit = txBytesFinal / 2;
				// Example: total rx 1000, app rx 100, 300 and 1000, sum 1400, limit 500. The first
				// two stay as they are (done 400). The third would pass the limit, so it gets
				// factor (1400-400)/(1000-400), about 1.67. When the sum does not exceed the
				// total, nothing is scaled.
				boolean rxMatch = rxSum > rxBytesFinal;
				long rxDone = 0;

				while (rx.size() > 0) {
					dataE = rx.poll();
					if (rxMatch && rxDone + dataE.getRxBytes() > rxLimit) {
						dataE.cleanseRx((double) (rxSum - rxDone)
								/ (rxBytesFinal - rxDone));
					} else {
						rxDone += dataE.getRxBytes();
					}
					// Every polled entry becomes cleansed, so it is not counted against a later
					// total entry.
					dataE.setCleansed(true);
				}

				long txDone = 0;
				boolean txMatch = txSum > txBytesFinal;
				while (tx.size() > 0) {
					dataE = tx.poll();
					if (txMatch && dataE.getTxBytes() + txDone > txLimit) {
						dataE.cleanseTx((double) (txSum - txDone)
								/ (txBytesFinal - txDone));
					} else {
						txDone += dataE.getTxBytes();
					}
					dataE.setCleansed(true);
				}
				rx.clear();
				tx.clear();
			}
		}

		mergeAdjacentBlocks();
	}

	/**
	 * For each bucket whose last entry is not yet valid, walks back from the end. Two cleansed
	 * neighbours with the same key, starting less than an hour apart and in the same hour of day,
	 * are merged into the earlier one, and the later one is removed. A cleansed pair that cannot
	 * merge marks the later one valid, and the walk stops at the first valid entry.
	 */
	private void mergeAdjacentBlocks() {
		TrafficEntry dataA;
		TrafficEntry dataB;
		Calendar cal1 = new GregorianCalendar();
		Calendar cal2 = new GregorianCalendar();
		Enumeration<Integer> keys = uidStats.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();

			UidTraceEntries bucket = uidStats.get(key);
			if (bucket == null) {
				continue;
			}
			List<TrafficEntry> list = bucket.getEntries();
			int size = 0;

			if (list != null) {
				size = list.size();
			}
			if (list != null && size >= 2) {
				dataB = list.get(size - 1);
				if (dataB.valid) {
					continue;
				} else {
					cal2.setTimeInMillis(dataB.start);

					for (int n = list.size() - 2; n >= 0; n--) {
						dataA = list.get(n);

						cal1.setTimeInMillis(dataA.start);
						if (dataA.isCleansed() && dataB.isCleansed()) {
							// Example: 10:05 and 10:40 merge, while 10:50 and 11:10 do not,
							// because their hours of day differ.
							if (dataA.isSameKeyAs(dataB)
									&& (Math.abs(cal2.getTimeInMillis()
											- cal1.getTimeInMillis()) / (1000 * 60 * 60) < 1L)
									&& cal2.get(Calendar.HOUR_OF_DAY) == cal1
											.get(Calendar.HOUR_OF_DAY)) {
								dataA.merge(dataB);
								if (size > n + 1) {
									list.remove(n + 1);
								}
							} else {
								dataB.valid = true;
							}
						}
						if (dataA.valid) {
							break;
						}
						dataB = dataA;

						// The swap keeps cal2 on the start of dataB, the entry that the next pass
						// compares against.
						Calendar calTmp = cal1;
						cal1 = cal2;
						cal2 = calTmp;
					}
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean isOnIn) {
		this.displayOn = isOnIn;
	}

	@Override
	public TrafficCounters getDailyUsage(Calendar day) {
		UidTraceEntries entry = uidStats.get(1);
		return entry.getDayTotals(day);
	}

	public void setTraceAppsMobile(boolean enabled) {
		traceAppsMobile = enabled;
	}

	public void setTraceAppsWifi(boolean enabled) {
		traceAppsWifi = enabled;
	}

	public void setTraceTotalMobile(boolean enabled) {
		traceTotalMobile = enabled;
	}

	public void setTraceTotalWifi(boolean enabled) {
		traceTotalWifi = enabled;
	}

	private void registerListener() {
		NetPerformMonitor.getInstance().getMonitoringListeners().addApplicationListener(this);
	}

	public void unregisterListener() {
		NetPerformMonitor.getInstance().getMonitoringListeners().removeApplicationListener(this);
	}

	@Override
	public void onPackageRemoved(Intent intent) {
		try {
			if (removeOnUninstall && intent.hasExtra(Intent.EXTRA_UID)) {
				int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
				if (uid >= 10000) {
					removeUidStats(uid);
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	public void onPackageAdded(Intent intent) {
	}

	// moves the stats of an uninstalled app to a random uid above 100000
	private void removeUidStats(int uidRemove) {
		try {
			lock.lock();
			if (!removeOnUninstall) {
				return;
			}
			// Gives a value from 100000 to 199999, a range that removeStaleUids does not prune.
			int randomUid = (int) (Math.random() * 100000) + 100000;
			Iterator<UidTraceEntries> i = uidStats.values().iterator();
			while (i.hasNext()) {
				UidTraceEntries bucket = i.next();
				if (bucket.getUid() == uidRemove) {
					bucket.setUid(randomUid);
					bucket.blocked = true;
					// The bucket is moved to the new key both in memory and in the database, then
					// flush rebuilds the display lists. Only the first match is handled.
					uidStats.remove(uidRemove);
					uidStats.put(randomUid, bucket);
					NetPerformMonitor.getTrafficDatabase().updateUid(uidRemove,
							randomUid);
					flush();
					break;
				}
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Chooses which summary flush takes for each bucket.
	 */
	private enum Granularity {
        Month, Day
    }

}
