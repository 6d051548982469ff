/*
 * Records short bursts of device-wide network traffic and turns busy ones into compact text
 * reports. A caller checks shouldSendReport, which compares current byte totals to a baseline.
 * Calling start takes a full context sample and then, through TaskExecutor, a bare byte-count
 * sample every 200 ms until 10 seconds pass. finish then adds a closing sample and, if the burst
 * moved enough data, buildReport adds an e{...} entry to reports, which appendReport later drains
 * into a bgds{...} block. The CellSignalListener callbacks keep the cell, signal and roaming
 * fields current, and createSample copies them into each context sample.
 */
package com.tm.background;

import android.net.TrafficStats;
import android.util.Base64;

import com.tm.cell.CellInfoWrapper.DataType;
import com.tm.cell.CellData;
import com.tm.consent.DataCodec;
import com.tm.consent.ReportTable;
import com.tm.timeutil.DateUtil;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.json.JsonBuilder;
import com.tm.monitoring.EventLogger;
import com.tm.monitoring.EventLogger.EnvironmentType;
import com.tm.monitoring.NetPerformMonitor;
import com.evrezo.observer.CellSignalListener;
import com.tm.message.ReportWriter;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.PackageInfoProvider;
import com.tm.concurrent.Cancellable;
import com.tm.concurrent.TaskExecutor;
import com.tm.t.signal.SignalStrengthInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class BackgroundTracker implements CellSignalListener {


	/**
	 * Registers with the monitor's listener list so the cell and signal callbacks below start
	 * updating this tracker as soon as it exists.
	 */
	BackgroundTracker() {
		NetPerformMonitor.getInstance().getMonitoringListeners().register(this);
	}

	public enum State {
		UNKNOWN(0), IDLE(1), STARTING(2), RUNNING(3), WAITING_FOR_LAST_SAMPLE(4);

		private final int code;

		State(int code) {
			this.code = code;
		}

	}

	/**
	 * start moves IDLE to STARTING and the first timed check moves it to RUNNING; finish, reset
	 * and resetBaseline move it back to IDLE; start and finish ignore calls made from other
	 * states.
	 */
	private State state = State.IDLE;

	/**
	 * One burst in capture order: a PRE context sample, then bare samples every 200 ms, then a
	 * POST context sample when a report is built; emptied after each burst.
	 */
	private final List<TrafficSample> samples = new ArrayList<>();
	/**
	 * Finished e{...} report strings, held until appendReport drains them.
	 */
	private final List<String> reports = new ArrayList<>();

	private Cancellable pendingTask;
	/**
	 * Taken from elapsedRealtime rather than the wall clock, which is the clock onCheckTimeout
	 * uses for the 10 second limit.
	 */
	private long startTime = 0;
	
	/**
	 * Reports built in the current hour, keyed by the hour-truncated time; it never holds more
	 * than one key because countSampleToday clears it when the hour changes.
	 */
	private HashMap<Long, Integer> sampleCounts = new HashMap<>(1);
	
	/**
	 * Byte totals that shouldSendReport measures growth against; replaced by the POST sample of
	 * each reported burst and by resetBaseline.
	 */
	private TrafficSample baseline = new TrafficSample();
	
	private BackgroundTrafficStats counter = new BackgroundTrafficStats();

	private SignalStrengthInfo signalStrength = SignalStrengthInfo.fromCurrent();
	
	private boolean roaming = false;
	
	private CellData cellLocation = RuntimeHub.getNetworkProvider().getServingCellData();

	@Override
	public void onCellLocationChanged(CellData info, int subscriptionId) {
		// Only data-capable cells replace the stored one; roaming is re-read on every callback
		// either way.
		if (info.supportsService(DataType.DATA)) {
			cellLocation = info;
		}
		roaming = NetworkUtils.isRoaming();
	}


	@Override
	public void onSignalStrengthChanged(SignalStrengthInfo ssi, int subscriptionId) {
		// Readings for services without data are ignored, so the stored value stays the last
		// data-capable one.
		if (ssi.supportsService(DataType.DATA)) {
			this.signalStrength = ssi;
		}
	}
	
	// --------------- Start of flow ------------------------------------------------

	public void start() {
		if (state != State.IDLE) {
			return;
		}
		state = State.STARTING;
		// Refreshes the per-uid counter before the PRE sample reads per-app stats from it.
		counter.refreshSamples();
		startTime = SystemInfo.elapsedRealtime();
		addSample(createSample(EnvironmentType.PRE));
		scheduleCheck();
	}

	public void discard() {
		finish(false);
	}

	public void stop() {
		finish(true);
	}

	/**
	 * Acts only once the first timed check has set RUNNING, so a call made while STARTING returns
	 * without cancelling and that check still fires. With false, as discard passes, it records a
	 * POST sample, makes it the new baseline and builds a report; with true, as stop passes, the
	 * samples are dropped without a report.
	 */
	private void finish(boolean discardSamples) {
		if (state != State.RUNNING) {
			return;
		}
		// Stops the next 200 ms check so no sample is added after the list is cleared below.
		if (pendingTask != null) {
			pendingTask.cancel();
		}
		if (!discardSamples) {
			baseline = createSample(EnvironmentType.POST);
			addSample(baseline);
			buildReport();
		}
		samples.clear();
		state = State.IDLE;
	}
	
	private void addSample(TrafficSample bgSample) {
		samples.add(bgSample);
	}

	// ------------ Reporting --------------------------------------------------------------

	void appendReport(StringBuilder report) {
		if (reports.isEmpty()) {
			return;
		}
		report.append("bgds{");
		for (String event : reports) {
			report.append(event);
		}
		report.append("}");
		// Clearing after the append delivers each report string once; it also empties samples and
		// sets IDLE whatever the current state.
		reset();
	}

	private void reset() {
		samples.clear();
		reports.clear();
		state = State.IDLE;
	}
	
	/**
	 * Only bursts that qualify count toward the hourly budget. Output is e{n{split}, the first and
	 * last environment strings, the dt timeline table and the app tables}; the finally adds the
	 * closing brace even when a step throws, so the entry stays balanced.
	 */
	private void buildReport() {
		if (hasEnoughSamples()) {
			countSampleToday();
			// The split index is written as n{} and also limits how many timeline rows
			// appendDetailedTimeline writes.
			int splitPoint = findSplitIndex(4);
			StringBuilder report = new StringBuilder();
			report.append("e{");
			try {
				report.append("n{").append(splitPoint).append("}");
				appendBoundarySamples(report);
				appendDetailedTimeline(report, splitPoint);
				appendTopApps(report);
				
			} catch (Exception e) {
				NetPerformMonitor.reportError(e);
			} finally {
				report.append("}");
			}
			reports.add(report.toString());
		}
	}
	
	// Check if enough (valid) samples were collected to build a meaningful report
	private boolean hasEnoughSamples() {
		// Looks only at the first and last samples: the span must be at least 2000 ms and at least
		// 3,000,000 bytes received or 1,000,000 sent; e.g. a 10 s burst that received 3.2 MB
		// passes even with nothing sent.
		if (samples.isEmpty()) {
			return false;
		}
		int n = samples.size();
		TrafficSample first = samples.get(0);
		TrafficSample last = samples.get(n - 1);
		long minimumMs = 2000;
		if ((last.timestamp - first.timestamp) < minimumMs) {
			return false;  // Too short a duration to be meaningful
		}
		if (((last.rxBytes - first.rxBytes) >= 3000000) || ((last.txBytes - first.txBytes) >= 1000000)) {
			return true;   // Has enough traffic in one direction to be meaningful
		}
		return false;
	}
	
	// Splits the samples into intervals and returns the first boundary where the first interval's
	// traffic exceeds twice that of a later interval
	private int findSplitIndex(int maxEachSide) {
		// With n samples the boundaries are 0, step, 2*step, ..., n-1 where step = n/maxEachSide,
		// so the last interval absorbs the remainder; e.g. n=52, maxEachSide=4 gives step 13 and
		// boundaries 0,13,26,39,51.
		int n = samples.size();
		// Also rules out a division by zero when step is computed.
		if (n <= maxEachSide || maxEachSide <= 0) {
			return 0;    // Not long enough to split
		}
		int[] boundaries = new int[maxEachSide + 1];
		boundaries[0] = 0;
		boundaries[maxEachSide] = n - 1;
		int step = n / maxEachSide;
		for (int i = 1; i < maxEachSide; i++) {
			boundaries[i] = i * step;
		}
		// Total traffic (received and sent) of each interval
		long[] halfTotal = new long[maxEachSide];
		for (int i = 0; i < maxEachSide; i++) {
			halfTotal[i] += samples.get(boundaries[i + 1]).rxBytes - samples.get(boundaries[i]).rxBytes;
			halfTotal[i] += samples.get(boundaries[i + 1]).txBytes - samples.get(boundaries[i]).txBytes;
		}
		// Returns the start of the first later interval whose traffic is under half the first
		// interval's, n when none drops that far, and 0 when the first interval is too quiet.
		// Example with totals 2.0M, 1.5M, 0.8M, 0.7M: 2.0M > 3.0M fails for i=1, 2.0M > 1.6M holds
		// for i=2, so boundaries[2] is returned.
		if (isSpanLargeEnough(maxEachSide, boundaries)) {
			for (int i = 1; i < maxEachSide; i++) {
				final long scrollLeader = 2;
				if (halfTotal[0] > halfTotal[i] * scrollLeader) {
					return boundaries[i];
				}
			}
			// No later interval dropped far enough
			return boundaries[maxEachSide]+1;
		}
		return 0;
	}

	/**
	 * The first interval must reach its share of hasEnoughSamples' thresholds; with 4 intervals
	 * that is 750,000 bytes received or 250,000 sent, using integer division.
	 */
	private boolean isSpanLargeEnough(int maxEachSide, int[] boundaries) {
		final long minimumReceived = 3000000 / maxEachSide; // 3MB spread over the intervals
		final long minimumSent = 1000000 / maxEachSide; // 1MB spread over the intervals
		long receivedFirstSpan = samples.get(boundaries[1]).rxBytes - samples.get(boundaries[0]).rxBytes; 
		long sentFirstSpan = samples.get(boundaries[1]).txBytes - samples.get(boundaries[0]).txBytes;
		return (receivedFirstSpan >= minimumReceived) || (sentFirstSpan >= minimumSent);
	}
	
	private void countSampleToday() {
		// The key is truncated to the hour, so the budget checked in isSignificantDelta starts
		// over each hour.
		long today = DateUtil.truncateToHour(SystemInfo.getCurrentTime());
		// A new hour drops the previous hour's entry and starts the count at zero.
		if (!sampleCounts.containsKey(today)) {
			sampleCounts.clear();
			sampleCounts.put(today, 0);
		}
		int prevCount = sampleCounts.get(today).intValue();
		sampleCounts.put(today, prevCount + 1);
	}

	/**
	 * Takes the current totals as the new reference and sets IDLE without touching samples or
	 * pendingTask.
	 */
	void resetBaseline() {
		baseline = captureSample();
		state = State.IDLE;
	}

	boolean shouldSendReport() {
		if (state != State.IDLE) {
			return false;
		}
		// Compares byte totals only, so a bare sample without cell or per-uid data is enough here.
		return isSignificantDelta(baseline, captureSample());
	}

	// Any sufficiently active number of bytes transferred since last sample
	// Currently 1MB down or 500KB up
	private boolean isSignificantDelta(TrafficSample start, TrafficSample end) {
		if (start == null || end == null) {
			return false;  // Don't act until both have been loaded
		}
		long today = DateUtil.truncateToHour(SystemInfo.getCurrentTime());
		// Once six reports have been counted this hour (count > 5), no further report is suggested
		// until the hour changes.
		if (sampleCounts.containsKey(today) && sampleCounts.get(today).intValue() > 5) {
			return false;  // Hourly report budget used up
		}
		long deltaReceived = end.rxBytes - start.rxBytes; 
		long deltaSent = end.txBytes - start.txBytes;
		// Both tests are strict: exactly 1,000,000 bytes received or 500,000 sent is not enough.
		if (deltaReceived > 1000000 || deltaSent > 500000) {
			return true;
		}
		return false;
	}
	
	// -------- Recurring comparison loop ----------------------------------------------------------------------

	private void scheduleCheck() {
		// One-shot task; onCheckTimeout re-arms it, which gives a loop at roughly 200 ms
		// intervals.
		pendingTask = TaskExecutor.getInstance().schedule(200, TimeUnit.MILLISECONDS,  () -> onCheckTimeout());
	}

	private void onCheckTimeout() {
		// The first firing is what moves STARTING to RUNNING and lets finish act.
		state = State.RUNNING;
		TrafficSample bgSample = captureSample();
		addSample(bgSample);
		// The sample is added before this test, so the last bare sample sits just before the POST
		// one; at 200 ms this gives about 50 bare samples. discard passes false to finish, so the
		// timeout path builds a report.
		if (Math.abs(SystemInfo.elapsedRealtime() - startTime) > (10 * 1000)) {
			discard();
		} else {
			scheduleCheck();
		}
	}

	/**
	 * Bare sample with a wall-clock timestamp and device-wide byte totals only; cell, operator,
	 * environment and per-uid fields are not set here.
	 */
	private TrafficSample captureSample() {
		TrafficSample sample = new TrafficSample();
		sample.timestamp = SystemInfo.getCurrentTime();
		sample.rxBytes = TrafficStats.getTotalRxBytes();
		sample.txBytes = TrafficStats.getTotalTxBytes();
		return sample;
	}

	private TrafficSample createSample(EnvironmentType environmentType) {
		TrafficSample sample = captureSample();
		sample.cells = counter.buildUidStats();
		sample.connected = NetworkUtils.isMobileConnection(false);
		sample.currentCell = cellLocation;
		// Empty string when the cell has no operator, so the operator check in
		// appendBoundarySamples still passes.
		sample.operator = cellLocation.getOperator() != null ? cellLocation.getOperator().getOperatorCode() : "";
		sample.roaming = roaming;
		// Falls back to an empty JsonBuilder when no signal reading is stored.
		sample.signalReport = signalStrength != null ? signalStrength.toReportData() : new JsonBuilder();
		sample.cellTypeCode = cellLocation.getTypeCode();
		sample.environment = EventLogger.getEnvironment(environmentType);
		return sample;
	}

	// ------------------------------------------------------------------------------------------------------------
	
	
	private void appendBoundarySamples(StringBuilder report) {
		if (samples.isEmpty()) {
			return;
		}
		// The TreeMap orders by timestamp, and samples sharing a timestamp keep only the later
		// one. Only samples with cell, operator and environment set are kept, such as those from
		// createSample.
		TreeMap<Long,TrafficSample> byTime = new TreeMap<Long,TrafficSample>();
		for (TrafficSample sample : samples) {
			if (sample.currentCell != null && sample.operator != null && sample.environment != null) {
				byTime.put(sample.timestamp, sample);
			}
		}
		// With a single qualifying sample, its environment is written twice.
		if (!byTime.isEmpty()) {	
			appendEntry(report, byTime.firstEntry());
			appendEntry(report, byTime.lastEntry());
		}
	}

	private void appendEntry(StringBuilder report, Map.Entry<Long, TrafficSample> entry) {
		if (entry == null) {
			return;
		}
		report.append(entry.getValue().environment.toString());
	}

	private void appendDetailedTimeline(StringBuilder report, int splitPoint) {
		if (samples.isEmpty()) {
			return;
		}
		ByteArrayOutputStream timeBytes = null;
		ByteArrayOutputStream receivedBytes = null;
		ByteArrayOutputStream sentBytes = null;
		DataOutputStream timeWriter = null;
		DataOutputStream receivedWriter = null;
		DataOutputStream sentWriter = null;
		try {
			// dt{} carries the first sample's time; each row then holds the difference from the
			// previous sample.
			report.append("dt{").append(DateUtil.describeTimestamp(samples.get(0).timestamp)).append("}");
			// Initial capacities match the row sizes: 2 bytes per short and 4 per int.
			timeBytes = new ByteArrayOutputStream(splitPoint * 2);
			receivedBytes = new ByteArrayOutputStream(splitPoint * 4);
			sentBytes = new ByteArrayOutputStream(splitPoint * 4);
			timeWriter = new DataOutputStream(timeBytes);
			receivedWriter = new DataOutputStream(receivedBytes);
			sentWriter = new DataOutputStream(sentBytes);
			// Rows cover indices 1 to splitPoint-1, so splitPoint 0 or 1 writes no rows and
			// splitPoint n covers every sample.
			for (int currentIdx = 1; currentIdx < splitPoint; currentIdx++) {
				long millisSinceLastSample = samples.get(currentIdx).timestamp - samples.get(currentIdx - 1).timestamp;
				long receivedSinceLastSample = samples.get(currentIdx).rxBytes - samples.get(currentIdx - 1).rxBytes;
				long sentSinceLastSample = samples.get(currentIdx).txBytes - samples.get(currentIdx - 1).txBytes;
				// DataOutputStream writes big-endian, and the casts keep only the low bits; e.g. a
				// 70,000 ms gap is written as 4,464.
				timeWriter.writeShort((int) millisSinceLastSample);
				receivedWriter.writeInt((int) receivedSinceLastSample);
				sentWriter.writeInt((int) sentSinceLastSample);
			}
			timeWriter.flush();
			receivedWriter.flush();
			sentWriter.flush();
			ReportTable dt = new ReportTable("DetailedBGT", splitPoint, 0, 0);
			// NO_WRAP keeps each Base64 column on one line inside the report text.
			dt.addColumn("Timestamp", "ms", "ui16", Base64.encodeToString(timeBytes.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("Rx", "bytes", "i32", Base64.encodeToString(receivedBytes.toByteArray(), Base64.NO_WRAP));
			dt.addColumn("Tx", "bytes", "i32", Base64.encodeToString(sentBytes.toByteArray(), Base64.NO_WRAP));
			dt.appendTo(report);
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			DataCodec.closeQuietly(timeBytes);
			DataCodec.closeQuietly(receivedBytes);
			DataCodec.closeQuietly(sentBytes);
			DataCodec.closeQuietly(timeWriter);
			DataCodec.closeQuietly(receivedWriter);
			DataCodec.closeQuietly(sentWriter);
		}
	}

	private void appendTopApps(StringBuilder report) {
		if (samples.isEmpty()) {
			return;
		}
		TreeMap<Long,TrafficSample> byTime = new TreeMap<Long,TrafficSample>();
		for (TrafficSample sample : samples) {
			// Only samples that hold per-uid stats qualify; at least two distinct timestamps are
			// needed to form a before and after pair.
			if (sample.cells != null && !sample.cells.isEmpty()) {
				byTime.put(sample.timestamp, sample);
			}
		}
		if (byTime.size() > 1) {	
			TrafficSample first = byTime.firstEntry().getValue();
			TrafficSample last = byTime.lastEntry().getValue();
			// Uid with the most traffic between the first and the last sample
			Integer topUid = findTopUid(first, last);
			if (topUid != null) {
				appendAppDetails(report, first, topUid);
				appendAppDetails(report, last, topUid);
			}
		}
	}

	/**
	 * Among uids present in both samples, picks the one whose rx+tx grew most; e.g. A grew 400 KB
	 * and B 900 KB gives B. The running maximum starts at 0 and the test is strict, so a uid with
	 * no growth is never chosen and null can be returned; on a tie the first uid in last.cells'
	 * iteration order wins.
	 */
	private Integer findTopUid(TrafficSample first, TrafficSample last) {
		long mostTotalBytes = 0;
		Integer topUid = null;
		for (Map.Entry<Integer, UidTrafficSample> count : last.cells.entrySet()) {
			if (first.cells.containsKey(count.getKey())) {
				UidTrafficSample oldCount = first.cells.get(count.getKey()); 
				long delta = count.getValue().rxBytes - oldCount.rxBytes + count.getValue().txBytes - oldCount.txBytes;
				if (delta > mostTotalBytes) {
					topUid = count.getKey();
					mostTotalBytes = delta;
				}
			}
		}
		return topUid;
	}
	
	/**
	 * Writes app{dt{...}} plus a one-row table with the top uid's package name and its cumulative
	 * rx/tx counters at this sample, not deltas. If the sample lacks the uid, no table is written;
	 * without a package provider, nothing is written.
	 */
	private void appendAppDetails(StringBuilder report, TrafficSample sample, int topUid) {
		if (samples.isEmpty()) {
			return;
		}
		final PackageInfoProvider usageProvider = RuntimeHub.getPackageProvider();
		if (usageProvider == null) {
			return;
		}
		ByteArrayOutputStream packageBytes = null;
		ByteArrayOutputStream receivedBytes = null;
		ByteArrayOutputStream sentBytes = null;
		DataOutputStream packageWriter = null;
		DataOutputStream receivedWriter = null;
		DataOutputStream sentWriter = null;
		try {
			report.append("app{");
			// count first sizes the buffers, then is reused as the table's row count.
			int count = samples.size();
			packageBytes = new ByteArrayOutputStream();
			receivedBytes = new ByteArrayOutputStream(count * 4);
			sentBytes = new ByteArrayOutputStream(count * 4);
			packageWriter = new DataOutputStream(packageBytes);
			receivedWriter = new DataOutputStream(receivedBytes);
			sentWriter = new DataOutputStream(sentBytes);
			report.append("dt{").append(DateUtil.describeTimestamp(sample.timestamp)).append("}");
			count = 0;
			if (sample.cells != null) {
				if (sample.cells.containsKey(topUid)) {
					count = 1;
					UidTrafficSample bytes = sample.cells.get(topUid);
					// writeUTF prefixes the string with its 2-byte length.
					packageWriter.writeUTF(ReportWriter.sanitize(usageProvider.getPackageNameForUid(bytes.uid)));
					receivedWriter.writeInt((int) bytes.rxBytes);
					sentWriter.writeInt((int) bytes.txBytes);
				}
			}
			packageWriter.flush();
			receivedWriter.flush();
			sentWriter.flush();
			if (count > 0) {
				ReportTable dt = new ReportTable("DetailedBGT_Apps", count, 0, 0);
				dt.addColumn("PackageName", "", "utf8", Base64.encodeToString(packageBytes.toByteArray(), Base64.NO_WRAP));
				dt.addColumn("Rx", "bytes", "i32", Base64.encodeToString(receivedBytes.toByteArray(), Base64.NO_WRAP));
				dt.addColumn("Tx", "bytes", "i32", Base64.encodeToString(sentBytes.toByteArray(), Base64.NO_WRAP));
				dt.appendTo(report);
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			// The closing brace in finally keeps app{ balanced even if a write fails.
			report.append("}");
			DataCodec.closeQuietly(packageBytes);
			DataCodec.closeQuietly(receivedBytes);
			DataCodec.closeQuietly(sentBytes);
			DataCodec.closeQuietly(packageWriter);
			DataCodec.closeQuietly(receivedWriter);
			DataCodec.closeQuietly(sentWriter);
		}
		
	
	}
	
}
