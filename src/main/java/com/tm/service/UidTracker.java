/*
 * Tracks which installed packages' uids show rising traffic. refresh copies the monitor's package
 * list into trackers under the static LOCK and reads each uid's RX+TX bytes. It then replaces
 * uidLastTraffic with the uids that are new or have grown, and filterTracked returns the packages
 * whose uid is in that map. The constructor runs refresh once and, from API 22 on, queues another
 * refresh 20 minutes later. On API 23 it also tells the phone state provider when uid traffic
 * looks unavailable.
 */
package com.tm.service;

import android.os.Build;
import android.util.SparseArray;

import com.tm.concurrent.TaskExecutor;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.UidTrafficStats;
import com.lanberio.runtime.RuntimeHub;
import com.tm.app.pkginfo.AppPackages.PackageSnapshot;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UidTracker {

	private static final Object LOCK = new Object();
	private SparseArray<Long> uidLastTraffic = new SparseArray<>();
	private List<PackageSnapshot> trackers = new ArrayList<>();
	private boolean hasTraffic = false;
	private boolean wifiFound = false;
	private int ownUid;

	public UidTracker() {
		ownUid = SystemInfo.getTopAppUid();
		refresh();
		scheduleRefresh();
	}

	public SparseArray<PackageSnapshot> filterTracked()
	{
		SparseArray<PackageSnapshot> consume = new SparseArray<>();
		synchronized (LOCK) {
			if(uidLastTraffic.size() > 0 && !trackers.isEmpty())
			{
				for(PackageSnapshot tracker: trackers)
				{
					int uid = tracker.getUid();
					if(uidLastTraffic.indexOfKey(uid) > -1)
					{
						consume.put(uid, tracker);
					}
				}
			}
		}
		return consume;
	}

	private void scheduleRefresh()
	{
		if(RuntimeHub.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1)
			return;

		TaskExecutor.getScheduler().schedule(20, TimeUnit.MINUTES, this::refresh);
	}

	private void refresh()
	{
		synchronized (LOCK) {
			trackers.clear();
			trackers.addAll(NetPerformMonitor.getInstance().getInstalledPackages());
		}
		try {
			if (!trackers.isEmpty()) {
				// The first pass (empty map) keeps at most 50 uids with traffic, in package-list
				// order. Later passes keep a uid if it is unseen or has grown. For example, 5,000
				// then 6,000 bytes is kept, while 5,000 then 5,000 is dropped and counts as unseen
				// on the next pass.
				int lastEntrySize = uidLastTraffic.size();
				SparseArray<Long> currentsConsume = new SparseArray<>();
				int addedCount = 0;
				Boolean usage = AppPrefs.getUsageAccessRequired();
				// When usage access is flagged as required, the API 23 probe in recordTraffic is
				// skipped.
				boolean traceAllUids = usage != null && AppPrefs.getUsageAccessRequired();
				for (PackageSnapshot tracker : trackers) {
					int uid = tracker.getUid();
					long rxBytes = UidTrafficStats.getRxBytes(uid);
					long txBytes = UidTrafficStats.getTxBytes(uid);
					long consume = rxBytes + txBytes;	
					if(!traceAllUids){
						recordTraffic(consume, uid);
					}
					if (consume > 0L) {
						if (lastEntrySize == 0 ) {
							// the first pass keeps at most 50 uids
							if (addedCount < 50) {
								currentsConsume.put(uid, consume);
								addedCount++;
							}
						} else {
							if (uidLastTraffic.indexOfKey(uid) > -1) {
								if (consume - uidLastTraffic.get(uid) > 0L) {
									currentsConsume.put(uid, consume);
								}
							} else {
								currentsConsume.put(uid, consume);
							}
						}
					}
				}
				// The map is swapped whole under LOCK, so filterTracked sees either the old or the
				// new set.
				synchronized (LOCK) {
					uidLastTraffic = currentsConsume;
				}
			}

		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		
		if(shouldNotify() && NetPerformMonitor.getPhoneStateProvider() != null){
			NetPerformMonitor.getPhoneStateProvider().onUidTrafficUnavailable();
		}
	}

	private void recordTraffic(long trafficCounter, int uid) {
		if(RuntimeHub.getSdkVersion() == Build.VERSION_CODES.M && ownUid > 0){
			if (uid != ownUid) {
				// hasTraffic is sticky: once any other uid shows traffic it stays true. wifiFound
				// instead reflects the latest reading for ownUid and is true when that reading is
				// zero or more.
				hasTraffic |= trafficCounter > 0L ? true : false;
			} else {
				wifiFound = trafficCounter > -1L ? true : false;
			}
		}
	}
	
	private boolean shouldNotify() {
		return RuntimeHub.getSdkVersion() == Build.VERSION_CODES.M && !hasTraffic && wifiFound;
	}
}
