/*
 * Stores CdrData built from call traces in the traffic database, one batch per collect call
 * covering the span since the previous call. The end of each span is persisted through AppPrefs
 * and becomes the next start. Old statistics are purged at construction and then at most once per
 * 24 hours.
 */
package com.tm.monitoring.usage;

import com.tm.consent.TrafficDatabase;
import com.tm.location.SystemInfo;
import com.tm.monitoring.CdrData;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.TelephonyMonitor;
import com.tm.monitoring.calllog.CallTrace;
import com.tm.prefs.AppPrefs;

public final class CdrCollector{

	private long lastSyncTs = AppPrefs.getLastCallTs(SystemInfo.getCurrentTime());
	CdrBuilder cdrBuilder;

	long lastCleanupTs = SystemInfo.getCurrentTime();
	private final TrafficDatabase dbHelper;

	public CdrCollector(TrafficDatabase dbDatabase) {
		this.dbHelper = dbDatabase;
		cdrBuilder = new CdrBuilder();
		maybeCleanup(true);
	}

	/**
	 * Returns -1 without a builder, otherwise the number of type-2 records built; the watermark
	 * advances even when nothing was saved.
	 */
	public int collect(CallTrace[] callTraces) {
		if (cdrBuilder == null){
			return -1;
		}

		long toTimestamp = SystemInfo.getCurrentTime();
		CdrData[] cdrData = cdrBuilder.buildRecords(callTraces, lastSyncTs, toTimestamp);

		if (cdrData.length > 0) {
			dbHelper.saveCdrStatistics(cdrData);
			refreshStats();
		}

		int failedCount = countFailed(cdrData);
		lastSyncTs = toTimestamp;
		AppPrefs.setLastCallTs(toTimestamp);
		maybeCleanup(false);
		return failedCount;
	}

	private int countFailed(CdrData[] cdrData) {
		int failed = 0;
		for (CdrData cdr : cdrData){
			if (cdr.type == 2){
				failed++;
			}
		}
		return failed;
	}

	private void refreshStats() {

		TelephonyMonitor monitorSession = NetPerformMonitor.getSession();
		if (monitorSession != null) {
			monitorSession.pauseCollection();
		}
	}

	private void maybeCleanup(boolean force) {
		// 24 hours in milliseconds is 86,400,000; force skips the check.
		if (SystemInfo.getCurrentTime() > lastCleanupTs + 1000 * 60 * 60 * 24 || force) {
			this.dbHelper.deleteOldCdrStatistics(60);
			lastCleanupTs = SystemInfo.getCurrentTime();
		}
	}

	public CdrData[] getRecords() {
		final CdrData[] cdrData = dbHelper.loadCdrStatistics();
		return cdrData;
	}

}
