/*
 * Builds per-app usage reports for mobile and Wi-Fi and hands tracing to an AppTrafficTracker.
 * dumpTo reads each network's persisted query mark, bounds it to the last seven days and queries
 * usage buckets from there to now. It adds stored buckets plus a newly queried delta, which it
 * saves, and can append hourly buckets from cleansed tracker entries. It then writes the report
 * and stores the total mark. The monitor's flag config switches per-app queries and hourly buckets
 * on per network, and the other UsageCollector methods pass straight to the tracker.
 */
package com.tm.service.usage;

import com.tm.config2.FlagConfig;
import com.tm.consent.TrafficDatabase;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.tm.service.TrafficCounters;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsageHistory implements UsageCollector {
	private final Checkpoints checkpoint = new Checkpoints();

	private final UsageStatsQuery statsQuery = new UsageStatsQuery();

	/**
	 * All four stay false when the monitor has no flag config, which turns every query off.
	 */
	private boolean mobileEnabled = false;
	private boolean wifiEnabled = false;
	private boolean mobileBuckets = false;
	private boolean wifiBuckets = false;
	private AppTrafficTracker trace;
	private final TrafficDatabase dataHelper;

	UsageHistory(AppTrafficTracker trace, TrafficDatabase dataHelper)
	{
		this.trace = trace;
		this.dataHelper = dataHelper;
		loadSettings();

		// Per-app tracing is always off in the tracker; only total tracing follows the config.
		this.trace.setTraceAppsMobile(false);
		this.trace.setTraceAppsWifi(false);
		this.trace.setTraceTotalMobile(mobileBuckets);
		this.trace.setTraceTotalWifi(wifiBuckets);

		this.trace.unregisterListener();
	}

	public UsageHistory(TrafficDatabase dataHelper)
	{
		this(new AppTrafficTracker(),dataHelper);
	}

	private void loadSettings()
	{
		FlagConfig networkInfo = NetPerformMonitor.getFlagConfig();
		if (networkInfo != null) {
			mobileEnabled = networkInfo.isDataAppsMobile();
			wifiEnabled = networkInfo.isDataAppsWifi();
			mobileBuckets = networkInfo.isDataTotalMobile();
			wifiBuckets = networkInfo.isDataTotalWifi();
		}
	}
	
	@Override
	public TrafficCounters getDailyUsage(Calendar day) {
		return trace.getDailyUsage(day);
	}

	/**
	 * Synchronized so two dumps cannot interleave their reads and writes of the checkpoint marks.
	 */
	@Override
	public synchronized void dumpTo(final StringBuilder builder) {
		long currentTime = SystemInfo.getCurrentTime();
		long mobileTs = checkpoint.getMobileMark();
		long wifiTs = checkpoint.getWifiMark();

		// With a mark ten days old, the query starts at now minus seven days. With a mark one hour
		// old, it starts at the mark. With a mark in the future, the mark is reset to now and the
		// query window has zero length.
		mobileTs = clampStart(mobileTs, currentTime, checkpoint, Checkpoints.ConnectionType.MOBILE);
		wifiTs = clampStart(wifiTs, currentTime, checkpoint, Checkpoints.ConnectionType.WIFI);

		String network = RuntimeHub.getDataNetwork().getSubscriberId();
		List<UsageStatsQuery.UsageBucket> mobile = collectMobile(mobileTs, currentTime, network);
		List<UsageStatsQuery.UsageBucket> wifi = collectWifi(wifiTs, currentTime);

		final AppUsageWriter patternBuilder = new AppUsageWriter();
		builder.append(patternBuilder.setMobileUsage(mobileTs, currentTime, network, mobile)
				.setWifiUsage(wifiTs, currentTime, wifi).buildReport().toString());
		checkpoint.setTotalMark(currentTime);
	}

	/**
	 * Limits the query start to the last seven days. A start in the future resets the mark to the
	 * current time.
	 */
	static long clampStart(long startTime, long currentTime, Checkpoints checkpoints, Checkpoints.ConnectionType type) {
		// 604,800,000 ms is seven days, so clamped is the later of the mark and a week ago.
		long clamped = Math.max(startTime, currentTime - 604800000L);
		if(clamped > currentTime){
			checkpoints.updateMark(currentTime, type);
		}else{
			currentTime = clamped;
		}
		return currentTime;
	}

	private List<UsageStatsQuery.UsageBucket> collectMobile(long start, long end, String subscriberId)
	{
		List<UsageStatsQuery.UsageBucket> result;
		if (mobileEnabled) {
			result = statsQuery.collectMobile(start, end, subscriberId);
			// The mark moves to the latest end of the returned buckets before stored and delta
			// buckets are added, so the next dump's first query starts where this one's data
			// stopped.
			long nextStart = latestBucketEnd(result, start);
			checkpoint.setMobileMark(nextStart);
			// Buckets saved by earlier dumps are loaded before this dump's delta is saved, so this
			// report holds that delta once.
			result.addAll(dataHelper.loadAppDataBuckets(TrafficDatabase.TechnologyType.MOBILE));
			List<UsageStatsQuery.UsageBucket> deltaBuckets = statsQuery.collectMobileSince(nextStart, end, subscriberId);
			result.addAll(deltaBuckets);

			dataHelper.saveAppDataBuckets(deltaBuckets, TrafficDatabase.TechnologyType.MOBILE);
		}else{
			result = new ArrayList<>();
		}

		if (mobileBuckets) {
			fillHourlyBuckets(start, end, 0, result);
		}
		return result;
	}

	/**
	 * Start is floored to its hour, and end is moved up an hour and then floored, so partial hours
	 * at both ends are covered. For example, 10:25 to 12:40 scans the hours from 10:00, 11:00 and
	 * 12:00.
	 */
	void fillHourlyBuckets(long start, long end, int type, List<UsageStatsQuery.UsageBucket> buckets){
		trace.alignBlocks();
		Map<Integer, UidTraceEntries> stats = trace.getUidStats();
		// Entries come from the tracker's uid key 1 after alignBlocks. The copied list lets
		// matches be removed without touching the tracker.
		List<TrafficEntry> entries = new ArrayList<>(stats.get(1).getEntries());

		Calendar startTime = GregorianCalendar.getInstance();
		startTime.setTimeInMillis(start);
		resetToHour(startTime);
		Calendar endTime = GregorianCalendar.getInstance();
		endTime.setTimeInMillis(end);
		endTime.add(Calendar.HOUR_OF_DAY, 1);
		resetToHour(endTime);

		while(startTime.getTimeInMillis() < endTime.getTimeInMillis()){
			long hourBegin = startTime.getTimeInMillis();
			long hourEnd = hourBegin + 3600000L;
			Iterator<TrafficEntry> iterator = entries.iterator();
			while (iterator.hasNext()) {
				TrafficEntry entry = iterator.next();
				boolean hasDataInIntervall = matchesEntry(entry, type, hourBegin, hourEnd);
				if(hasDataInIntervall) {
					buckets.add(new UsageStatsQuery.HourlyBucket(1, hourBegin, hourEnd, entry.getRxBytes(), entry.getTxBytes(), entry.isDisplayOn()));
					// Removing a matched entry keeps it from producing a bucket in a later hour.
					// Because hourEnd is inclusive, an entry starting exactly on an hour boundary
					// goes to the earlier hour.
					iterator.remove();
				}
			}
			startTime.add(Calendar.HOUR_OF_DAY, 1);
		}
	}

	private static void resetToHour(Calendar calendar){
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Type 0 selects mobile entries and type 1 selects Wi-Fi entries; only cleansed entries
	 * qualify.
	 */
	private boolean matchesEntry(TrafficEntry entry, int type, long hourBegin, long hourEnd){
		return entry.start >= hourBegin && entry.start <= hourEnd &&
				entry.isCleansed() &&
				((type == 0  && entry.isMobile)
						|| (type == 1 &&!entry.isMobile));
	}

	/**
	 * Returns the largest bucket end, or start when the list is empty. For example, ends of 100
	 * and 250 give 250.
	 */
	static long latestBucketEnd(List<UsageStatsQuery.UsageBucket> usageDaily, long start) {
		long newStart = -1L;
		for (UsageStatsQuery.UsageBucket e: usageDaily) {
			if (e.getEndTs() > newStart) {
				newStart = e.getEndTs();
			}
		}
		long nextStart = newStart != -1L ? newStart : start;
		return nextStart;
	}

	private List<UsageStatsQuery.UsageBucket> collectWifi(long start, long end) {
		List<UsageStatsQuery.UsageBucket> result;
		if (wifiEnabled) {
			result = statsQuery.collectWifi(start, end);
			long newStart = latestBucketEnd(result, start);
			checkpoint.setWifiMark(newStart);
			result.addAll(dataHelper.loadAppDataBuckets(TrafficDatabase.TechnologyType.WIFI));
			List<UsageStatsQuery.UsageBucket> deltaBuckets = statsQuery.collectWifiSince(newStart, end);
			result.addAll(deltaBuckets);

			dataHelper.saveAppDataBuckets(deltaBuckets, TrafficDatabase.TechnologyType.WIFI);
		}else{
			result = new ArrayList<>();
		}
		if (wifiBuckets) {
			fillHourlyBuckets(start, end, 1, result);
		}
		return result;
	}

	@Override
	public void reset() {
		trace.reset();
	}

	@Override
	public void collectUsage(List<Integer> registeredUIDs, long time, boolean isMobileTraffic) {
		trace.collectUsage(registeredUIDs, time, isMobileTraffic);
	}

	@Override
	public void register(TrafficDatabase dataHelper) {
		trace.register(dataHelper);
	}

	@Override
	public void flush() {
		trace.flush();
	}

	@Override
	public void setEnabled(boolean isDisplayOn) {
		trace.setEnabled(isDisplayOn);
	}

	@Override
	public boolean canExecute() {
		return trace.canExecute();
	}

	@Override
	public void execute(TrafficDatabase dataHelper) throws Exception {
		trace.execute(dataHelper);
	}

	@Override
	public void finish() {
		trace.finish();
	}

	/**
	 * Holds the query start marks per network plus a total mark. They are loaded from preferences
	 * on creation, with each getter given the current time, and each setter writes preferences
	 * before changing the field.
	 */
	static class Checkpoints {
		enum ConnectionType {
			MOBILE, WIFI;
		}

		private long mobileMark;
		private long wifiMark;
		private long totalMark;

		Checkpoints(){
			load();
		}

		private void load(){
			long mark = SystemInfo.getCurrentTime();
			mobileMark = AppPrefs.getAppUsageMobileQueryTs(mark);
			wifiMark = AppPrefs.getAppUsageWifiQueryTs(mark);
			totalMark = AppPrefs.getAppUsageQueryTs(mark);
		}

		/**
		 * Routes to the matching setter, so the new mark is persisted too.
		 */
		void updateMark(long updated, ConnectionType type) {
			switch (type) {
			case MOBILE:
				setMobileMark(updated);
				break;
			case WIFI:
				setWifiMark(updated);
				break;
			default:
				break;
			}
		}

		long getMobileMark(){
			return mobileMark;
		}

		void setMobileMark(long mark){
			AppPrefs.setAppUsageMobileQueryTs(mark);
			mobileMark = mark;
		}

		long getWifiMark(){
			return wifiMark;
		}

		void setWifiMark(long mark){
			AppPrefs.setAppUsageWifiQueryTs(mark);
			wifiMark = mark;
		}

		void setTotalMark(long mark){
			AppPrefs.setAppUsageQueryTs(mark);
			totalMark = mark;
		}
	}
}
