/*
 * Measures download or upload throughput over several parallel streams, then reports progress,
 * rates and a binary log table. startDownlink or startUplink clears the state and starts one
 * coordinator thread running run(), then one worker thread per stream; each stream task gets its
 * own SampleBuffer. The coordinator waits on a bounded queue of Integer items. These are progress
 * percentages, which update() enqueues as bytes or elapsed time grow, or a stop marker from
 * signalStop or from recordError once the last stream ends. Each progress item makes onStep cut
 * the buffered samples into a new rate bucket, record a TrafficStats sample and post recent and
 * overall rates to the Handler; a stop marker, a reached limit or a guard time of twice the
 * timeout ends the test through finish().
 */
package com.tm.speedtest2;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Base64;

import com.speedtest.sdk.model.RateCalcMethod;
import com.tm.consent.DataCodec;
import com.tm.consent.Logger;
import com.tm.consent.ReportTable;
import com.tm.timeutil.DateUtil;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;
import com.tm.u.d.speedtest.TestUrlProviders;
import com.tm.monitoring.NetPerformMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ThroughputCollector {

	// Constants
	private static final Integer STOP_SIGNAL = -999;

	// Members
	private final ArrayBlockingQueue<Integer>	queue;
	/**
	 * Receives int[] progress messages from onStep and a boxed final rate from finish.
	 */
	private final Handler 						handler;
	/**
	 * Wall-clock start; only used for the "dt" entry in writeLog.
	 */
	private long        						startTime;
	/**
	 * Monotonic start used by run() for the guard time of twice timeoutMs, which is independent of
	 * whether any samples arrived.
	 */
	private long 								testStartTime;
	/**
	 * One slot per stream; 0 means no error recorded, and recordError fills every still-empty
	 * slot.
	 */
	private int[] 								errorCodes;
	private String[] 							errorMessages;
	private int 								timeoutMs;
	private String 								target;
	private boolean 							isDownload;
	private String 								tag;
	private long 								byteLimit;
	private boolean 							running;
	/**
	 * Counted down by recordError; reaching zero posts the stop marker so the coordinator finishes
	 * without waiting for a limit.
	 */
	private int 								remainingStreams;
	/**
	 * Replaced by maxStreams in the constructor; every per-stream array is sized from that value.
	 */
	private int 								streamCount = 2;
	/**
	 * Used entries in the three TrafficStats sample arrays, never past their length of 150.
	 */
	private int 								sampleCount;
	/**
	 * Number of buckets appended by onStep, at most 150.
	 */
	private int 								bucketCount;
	/**
	 * Cached earliest sample start over all streams; stays 0 until some stream has a sample.
	 */
	private long 								minStartTs;
	/**
	 * End time of the last cut bucket; the next bucket starts here.
	 */
	private long 								lastCheckpoint;
	/**
	 * Highest percentage already enqueued, so update() posts each value at most once and only in
	 * rising order.
	 */
	private int 								lastPercent;
	/**
	 * Rate over the most recent buckets, reported again as the final result by finish.
	 */
	private int 								lastThroughput;
	private final AbstractTask[] 				tasks;
	private final Thread[] 						threads;
	/**
	 * Indexed by stream; recreated by reset for every test.
	 */
	private final SampleBuffer[] 				sampleBuffers; // buffers
	/**
	 * Snapshot of bytes and elapsed time against the limits, refreshed by update().
	 */
	private final TransferLimit 				limit = new TransferLimit();
	private long[] 								totalBytesSamples; // API
	private long[] 								mobileBytesSamples; // API
	private long[] 								sampleTimes; // API time stamps
	/**
	 * Raw buckets in time order, one per successful onStep, read by writeLog and the rate methods.
	 */
	private RateBucket[] 						buckets;
	/**
	 * Upload only: bytes of the previous bucket interval, which nextBucket stores into the next
	 * bucket.
	 */
	private int lastMobileBytes;
	/**
	 * Interrupt descriptions; the same list is given to every stream task, hence the synchronized
	 * wrapper.
	 */
	private final List<InterruptDescription> 	results;
	/**
	 * Preallocated buckets that fillBuckets overwrites on each trimmed-rate call, so no allocation
	 * happens per update.
	 */
	private RateBucket[] 						bucketPool;
	private RateCalcMethod 						rateMethod;
	/**
	 * Number of leading bucketPool entries filled by the last fillBuckets call.
	 */
	private int 								validBucketCount;
	/**
	 * Collects per-stream tracker logs in logStreams; getLogJson wraps it.
	 */
	private final JsonBuilder 					log = new JsonBuilder();


	/**
	 * Sorts fastest buckets first and nulls last, which trimmedBucketRate relies on to skip the
	 * best share before the rest.
	 */
	private final Comparator<RateBucket> bucketComparator = (lhs, rhs) -> {
		if (lhs == null || rhs == null) {
			if (lhs == null && rhs == null) {
				return 0;
			} else if (lhs == null) {
				return 1; // null < any
			} else {
				return -1; // any > null
			}
		} else { // descending rate
			if (rhs.rate == lhs.rate) {
				return 0;
			} else {
				return lhs.rate > rhs.rate ? -1 : 1;
			}
		}
	};

	/**
	 * Duration and bytes of one time slice; rate is bits per millisecond, that is kbit/s.
	 */
	private class RateBucket {
		private int	durationMs;
		private int byteCount;
		private int rate;

		void computeRate() {
			// Example: 125000 bytes over 1000 ms gives 8.0 * 125000 / 1000 = 1000 kbit/s; zero
			// duration gives 0 instead of dividing.
			rate = durationMs > 0 ? (int) (8.0 * byteCount / durationMs) : 0;
		}

		void set(int millis, int bytes) {
			durationMs = millis;
			byteCount = bytes;
			computeRate();
		}
	}	

	/**
	 * Per-stream append-only record of transfers; nextBucket consumes it in order through
	 * readIndex while bytes, duration, firstTs and lastTs keep running totals.
	 */
	public class SampleBuffer {
		long[] timestamps; // begin Java time stamps
		long[] endTimes; // end Java time stamps
		int[] byteCounts; // bytes per sample
		int count;
		int capacity;
		long firstTs;
		long lastTs;
		/**
		 * First sample not yet folded into a bucket by nextBucket.
		 */
		int readIndex;
		int bytes;
		int duration;

		SampleBuffer(int capacity) {
			this.capacity = capacity;
			this.timestamps = new long[capacity];
			this.endTimes = new long[capacity];
			this.byteCounts = new int[capacity];
		}

		public void add(long ts1, long ts2, int bytes) {
			// Full: all three arrays double together, e.g. 2048 to 4096, so their indices stay
			// aligned.
			if (this.count >= this.capacity) {
				int updCap = this.capacity * 2;
				long[] updTimestamps = new long[updCap];
				System.arraycopy(this.timestamps, 0, updTimestamps, 0,
						this.timestamps.length);
				this.timestamps = updTimestamps;
				long[] updEndTimes = new long[updCap];
				System.arraycopy(this.endTimes, 0, updEndTimes, 0,
						this.endTimes.length);
				this.endTimes = updEndTimes;
				int[] updByteCounts = new int[updCap];
				System.arraycopy(this.byteCounts, 0, updByteCounts, 0,
						this.byteCounts.length);
				this.byteCounts = updByteCounts;
				this.capacity = updCap;
			}
			this.timestamps[this.count] = ts1;
			this.endTimes[this.count] = ts2;
			this.byteCounts[this.count] = bytes;
			this.bytes += bytes;
			// Sums each sample's own span, not the wall span from firstTs to lastTs; the long
			// difference is narrowed to int by the compound assignment.
			this.duration += ts2 - ts1;
			// 0 serves as "no sample yet", so only the first add sets firstTs.
			if (this.firstTs == 0) {
				this.firstTs = ts1;
			}
			this.lastTs = ts2;
			this.count++;
		}
	}

	/**
	 * Limits count as reached at equality, and a limit of 0 counts as reached at once.
	 */
	class TransferLimit {
		long bytesSent = 0;
		long byteLimit = 0;
		int elapsedMs = 0;
		int timeLimit = 0;

		boolean isTimeLimitReached() {
			return elapsedMs >= timeLimit;
		}

		boolean isByteLimitReached() {
			return bytesSent >= byteLimit;
		}

		boolean isLimitReached() {
			return isTimeLimitReached() || isByteLimitReached();
		}
	}

	public int getTimeoutSeconds() {
		// Integer division, e.g. 15500 ms gives 15.
		return this.timeoutMs / 1000;
	}

	public int getByteLimitMb() {
		// Shifting by 20 divides by 1048576, e.g. 26214400 bytes gives 25.
		return (int) (this.byteLimit >> 20);
	}
	
	public String getTarget() {
		return this.target;
	}


	public List<InterruptDescription> getResults() { return this.results; }

	/**
	 * Sample and bucket arrays have a fixed capacity of 150; the result queue is bounded at 100
	 * items, enough for percentages 1 to 100.
	 */
	public ThroughputCollector(Handler handler, int maxStreams, RateCalcMethod tputCalculationMethod, boolean isDownload, int timeout) {
		this.handler = handler;
		this.rateMethod = tputCalculationMethod;
		this.streamCount = maxStreams;
		this.isDownload = isDownload;
		this.tag = this.isDownload ? "RO.STCollectorDL" : "RO.STCollectorUL";
		this.sampleBuffers = new SampleBuffer[maxStreams];
		this.tasks = new AbstractTask[maxStreams];
		this.threads = new Thread[maxStreams];
		this.errorCodes = new int[maxStreams];
		this.errorMessages = new String[maxStreams];
		this.totalBytesSamples = new long[150];
		this.mobileBytesSamples = new long[150];
		this.sampleTimes = new long[150];
		this.buckets = new RateBucket[150];
		this.bucketPool = new RateBucket[150];

		// Filled once here; fillBuckets only overwrites these objects.
		for (int i = 0; i < bucketPool.length; i++) {
			bucketPool[i] = new RateBucket();
		}

		this.queue = new ArrayBlockingQueue<>(100);
		this.results = Collections.synchronizedList(new ArrayList<>(maxStreams));
		this.timeoutMs = timeout;
	}

	/**
	 * reset and startThread run before any stream starts, so the coordinator never sees old
	 * buffers or queued items; all tasks are built before any thread starts.
	 */
	public void startDownlink(TestUrlProviders.DownlinkTarget target, long byteLimit) {
		this.startTime = SystemInfo.getCurrentTime();
		this.testStartTime = SystemInfo.elapsedRealtime();
		this.target = target.getDownlinkFullUrl();
		reset();
		startThread();
		this.byteLimit = byteLimit;

		for (int i = 0; i < streamCount; i++) {
			tasks[i] = new DownloadTask(this, sampleBuffers[i], this.target, results);
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < streamCount; i++) {
			threads[i].start();
		}
	}

	public void startUplink(TestUrlProviders.UplinkTarget target, long byteLimit) {
		this.startTime = SystemInfo.getCurrentTime();
		this.testStartTime = SystemInfo.elapsedRealtime();
		reset();
		startThread();
		this.byteLimit = byteLimit;
		this.target = target.getUplinkTestUrl();

		for (int i = 0; i < streamCount; i++) {
			// Unlike download, each upload stream gets its own URL from target.getTestUrl(i).
			tasks[i] = new UploadTask(this, sampleBuffers[i], target.getTestUrl(i), results);
			threads[i] = new Thread(tasks[i]);
		}
		for (int i = 0; i < streamCount; i++) {
			threads[i].start();
		}
	}

	/**
	 * put blocks while the queue is full; an interrupt or other failure is swallowed, leaving no
	 * stop marker.
	 */
	public void signalStop() {
		try {
			this.queue.put(STOP_SIGNAL);
		} catch (Exception e) {
		}
	}

	/**
	 * Interrupts and drops every task and thread; logStreams must run before this, because
	 * afterwards the task slots are null.
	 */
	private void cleanUp() {
		Logger.log(this.tag, "cleanUp()");
		for (int i = 0; i < streamCount; i++) {
			if (tasks[i] != null) {
				Logger.log(this.tag, "interrupt task " + i);
				tasks[i].interrupt();
				tasks[i] = null;
			}
			if (threads[i] != null) {
				try {
					Logger.log(this.tag, "interrupt thread " + i);
					threads[i].interrupt();
					threads[i] = null;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * A positive code fills every slot still at 0, so after the first error no later code or
	 * message is stored. Each call, error or not, counts one stream as ended.
	 */
	void recordError(int errorCode, String errorMessage) {
		if (errorCode > 0) {
			for (int i = 0; i < this.streamCount; i++) {
				if (this.errorCodes[i] == 0) {
					this.errorCodes[i] = errorCode;
					this.errorMessages[i] = errorMessage;
				}
			}
		}
		// Once no stream is left, the coordinator gets the stop marker and finishes.
		this.remainingStreams--;
		if (this.remainingStreams <= 0) {
			try {
				this.queue.put(STOP_SIGNAL);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fresh 2048-entry buffers also reset each readIndex, firstTs and lastTs to 0.
	 */
	private void reset() {
		for (int i = 0; i < streamCount; i++) {
			sampleBuffers[i] = new SampleBuffer(2048); 
		}
		Arrays.fill(this.sampleTimes, 0);
		Arrays.fill(this.totalBytesSamples, 0);
		Arrays.fill(this.mobileBytesSamples, 0);
		Arrays.fill(this.buckets, null);
		Arrays.fill(this.errorCodes, 0);
		Arrays.fill(this.errorMessages, null);
		this.sampleCount = 0;
		this.bucketCount = 0;
		this.lastMobileBytes = 0;
		this.remainingStreams = streamCount;
		this.lastPercent = 0;
		this.lastCheckpoint = 0;
		this.minStartTs = 0;
		this.queue.clear();
	}

	/**
	 * Larger of time share and byte share, capped at 100. Example: 3000 of 10000 ms and 5 of 10 MB
	 * gives max(30, 50) = 50. Double division means a zero limit yields 100 rather than an
	 * exception.
	 */
	private int percentOf(int ms, int bytes) {
		return Math.min(100, Math.min(100,
                Math.max((int) (100.0 * ms / this.timeoutMs),
						(int) (100.0 * bytes / this.byteLimit))));
	}

	/**
	 * Refreshes the limit snapshot, which may also enqueue progress, before testing it.
	 */
	boolean isFinished() {
		update();
		return this.limit.isLimitReached();
	}

	/**
	 * Limits are copied in each time, so changes to byteLimit or timeoutMs take effect on the next
	 * call.
	 */
	void update() {
		this.limit.byteLimit = this.byteLimit;
		this.limit.timeLimit = this.timeoutMs;
		int duration = this.getDuration();
		int totalBytes = getTotalBytes();
		int newPercent = percentOf(duration, totalBytes);
		if (newPercent > this.lastPercent) {
			this.lastPercent = newPercent;
			try {
				// offer, unlike put, drops the value instead of blocking if the queue is full.
				this.queue.offer(newPercent);
			} catch (Exception e) {
			}
		}
		this.limit.bytesSent = totalBytes;
		this.limit.elapsedMs = duration;
	}

	/**
	 * Sum of the running byte totals of all stream buffers.
	 */
	public int getTotalBytes() {
		int ui = 0;
		for (int i = 0; i < this.streamCount; i++) {
			ui += this.sampleBuffers[i].bytes;
		}
		return ui;
	}

	/**
	 * Span from earliest first sample to latest last sample over all streams; 0 before any sample.
	 */
	private int getDuration() {
		return (int) (getMaxEndTime() - getMinStartTime());
	}

	public int getErrorCode() {
		int result = 0;
		for (int errorCode : this.errorCodes) {
			// the last stream's code counts, negative codes as 0
			result = errorCode > 0 ? errorCode : 0;
		}
		return result;
	}

	/**
	 * The last non-null message wins; returns an empty string when none is set.
	 */
	public String getErrorMessage() {
		String message = null;
		for (String errorMessage : this.errorMessages) {
			if (errorMessage != null) {
				message = errorMessage;
			}
		}
		return message == null ? "" : message;
	}

	/**
	 * Appends while there is room; further samples are silently dropped.
	 */
	void addSample(long timestamp, long byteSent, long mobileBytes) {
		if ((this.sampleCount >= 0) && (this.sampleCount < this.sampleTimes.length)) {
			this.sampleTimes[this.sampleCount] = timestamp;
			this.totalBytesSamples[this.sampleCount] = byteSent;
			this.mobileBytesSamples[this.sampleCount] = mobileBytes;
			this.sampleCount++;
		}
	}

	/**
	 * Writes only into a slot whose byte value is still 0, so a repeated index is ignored.
	 * Example: sampleCount 2 and index 4 give sampleCount 5, with slots 2 and 3 left at 0.
	 */
	void addSampleAt(int index, long timestamp, long byteSent, long mobileBytes) {
		if ((index >= 0) && (index < this.totalBytesSamples.length) && (this.totalBytesSamples[index] == 0)) {
			this.sampleTimes[index] = timestamp;
			this.totalBytesSamples[index] = byteSent;
			this.mobileBytesSamples[index] = mobileBytes;
			this.sampleCount = Math.max(this.sampleCount, index + 1);
		}
	}

	/**
	 * Caches only a positive result, so the scan repeats until some stream has data.
	 */
	private long getMinStartTime() {
		if (this.minStartTs > 0) {
			return this.minStartTs;
		} else {
			long minStartTi = 0;
			for (int i = 0; i < this.streamCount; i++) {
				long startTi = this.sampleBuffers[i].firstTs;
				if (startTi > 0 && (minStartTi == 0 || startTi < minStartTi)) {
					minStartTi = startTi;
				}
			}
			this.minStartTs = minStartTi;
			return minStartTi;
		}
	}

	/**
	 * Not cached, since the latest end keeps moving while streams run.
	 */
	private long getMaxEndTime() {
		long maxEndTi = 0;
		for (int i = 0; i < this.streamCount; i++) {
			long endTi = this.sampleBuffers[i].lastTs;
			if (endTi > 0 && (maxEndTi == 0 || endTi > maxEndTi)) {
				maxEndTi = endTi;
			}
		}
		return maxEndTi;
	}

	/**
	 * Cuts the next slice starting at lastCheckpoint. Example: checkpoint 1000, stream 0 unread
	 * ends 1050, 1120, stream 1 ends 1080, 1150: boundaries 1120 and 1150, the later wins, all
	 * four samples are summed, ms = 150.
	 */
	private RateBucket nextBucket() {
		if (this.lastCheckpoint == 0) {
			this.lastCheckpoint = this.getMinStartTime();
		}
		long nextBoundary = 0;
		for (int i = 0; i < streamCount; i++) {
			// First unread sample ending at least 100 ms after the checkpoint; 0 if that stream
			// has none yet.
			final long end = endAfter(sampleBuffers[i], this.lastCheckpoint, 100);
			if (nextBoundary == 0) {
				nextBoundary = end;
			}
			if (end > nextBoundary) { 
				nextBoundary = end;
			}
		}
		// No stream has 100 ms of new data, so no bucket is made.
		if (nextBoundary <= 0) {
			return null;
		}
		int byteCount = 0;
		for (int i = 0; i < streamCount; i++) {
			SampleBuffer array1 = sampleBuffers[i];
			int endIndex = array1.count;
			// Samples are consumed in index order, so this relies on end times rising within each
			// buffer.
			while ((array1.readIndex < endIndex)
					&& (array1.endTimes[array1.readIndex] <= nextBoundary)) {
				byteCount += array1.byteCounts[array1.readIndex];
				array1.readIndex += 1;
			}
		}
		int ms = (int) (nextBoundary - this.lastCheckpoint);
		RateBucket step = new RateBucket();
		// Upload buckets lag one step: each stores the previous interval's bytes and keeps the
		// current ones for the next call.
		if (this.isDownload) {
			step.set(ms, byteCount);
		} else {
			step.set(ms, lastMobileBytes);
			lastMobileBytes = byteCount;
		}
		// With zero length the checkpoint stays, so the same start is reused next time.
		if (ms > 0) {
			this.lastCheckpoint = nextBoundary;
		}
		return step;
	}

	/**
	 * A minimum of -1 never raises a total duration, so no floor applies.
	 */
	public int getRate() {
		return rateFor(-1);
	}

	/**
	 * Only the trimmed methods and their fallback use minMs; the default ignores it.
	 */
	private int rateFor(int minMs) {
		switch (rateMethod) {
			case SKIP_BEST10_WORST40:
				return rateSkip40(minMs);

			case SKIP_BEST10_WORST30:
				return rateSkip30(minMs);

			default:
				return getAllRate();
		}
	}

	public int getAllRate() {
		return rateOfBuckets(this.buckets, 0, this.bucketCount, -1);
	}

	public int getRateSkipBest10Worst40() {
		return rateSkip40(-1);
	}

	public int getRateSkipBest10Worst30() {
		return rateSkip30(-1);
	}

	private int rateSkip40(int minMs) {
		return trimmedRate(0.10, 0.40, minMs);
	}

	private int rateSkip30(int minMs) {
		return trimmedRate(0.10, 0.30, minMs);
	}

	/**
	 * The range is inclusive of to and clamped to the array, nulls skipped; to = bucketCount
	 * therefore covers all buckets, since that slot is still null until the array is full.
	 */
	private static int rateOfBuckets(RateBucket[] buckets, int from, int to, int minMs) {
		int totalMs = 0;
		int totalBytes = 0;
		for (int i = Math.max(0, from), l = Math.min(buckets.length - 1, to); i <= l; i++) {
			RateBucket step = buckets[i];
			if (step != null) {
				totalMs += step.durationMs;
				totalBytes += step.byteCount;
			}
		}
		// Floors the duration, which lowers rates from very short windows, e.g. 30000 bytes in 300
		// ms gives 800, but 320 with a 750 ms floor.
		totalMs = Math.max(totalMs, minMs);
		return totalMs > 0 ? (int) ((8.0 * totalBytes) / totalMs) : 0;
	}

	/**
	 * With fewer than 10 merged buckets, trimming is skipped and all buckets are rated with the
	 * minMs floor.
	 */
	private int trimmedRate(double littleFrac, double bigFrac, int minMs) {
		final int totalMs = fillBuckets();
		if (this.validBucketCount < 10) {
			return rateOfBuckets(this.buckets, 0, this.bucketCount, minMs);
		}
		RateBucket[] sorted = new RateBucket[this.validBucketCount];
		// Copies references, so sorting leaves the time order in bucketPool intact.
		System.arraycopy(bucketPool, 0, sorted, 0, this.validBucketCount);
		Arrays.sort(sorted, bucketComparator);
		return trimmedBucketRate(sorted, totalMs, littleFrac, bigFrac);
	}

	/**
	 * Merges consecutive buckets until one has at least 200 ms and some bytes; the last bucket is
	 * always closed, even if short. Example: 100, 100, 100, 150 ms with bytes 5, 0, 10, 20 gives
	 * (200 ms, 5) and (250 ms, 30). Returns the total duration of all buckets.
	 */
	private int fillBuckets() {
		this.validBucketCount = 0;
		int totalMs = 0, bucketMs = 0, bucketBytes = 0;
		for (int i = 0; i < this.bucketCount; i++) {
			RateBucket step = this.buckets[i];
			totalMs += step.durationMs;
			bucketMs += step.durationMs;
			bucketBytes += step.byteCount;
			// Needs non-null entries up to bucketCount, which onStep guarantees by appending only
			// non-null buckets.
			if ((bucketMs >= 200 && bucketBytes > 0) || i == bucketCount - 1) {
				this.bucketPool[this.validBucketCount].set(bucketMs, bucketBytes);
				this.validBucketCount++;
				bucketMs = 0;
				bucketBytes = 0;
			}
		}
		return totalMs;
	}

	/**
	 * Drops roughly the fastest beginTrim share of time and keeps the next share of 1 - beginTrim
	 * - endTrim; the slowest part is ignored. Example: 10000 ms with 0.10 and 0.40 skips about
	 * 1000 ms and rates about 5000 ms.
	 */
	private static int trimmedBucketRate(RateBucket[] sorted, int totalMs, double beginTrim, double endTrim) {
		double totalMsF = (float) totalMs;
		int beginMs = (int) (beginTrim * totalMsF);
		int endMs = (int) ((1 - beginTrim - endTrim) * totalMsF);
		boolean skipping = beginMs > 0;
		int skippedMs = 0;
		int trimmedMs = 0;
		int trimmedBytes = 0;
		for (RateBucket b : sorted) {
			if (skipping) {
				skippedMs += b.durationMs;
				// The bucket that crosses beginMs is skipped too, so slightly more than the share
				// may be dropped.
				if (skippedMs >= beginMs) {
					skipping = false;
				}
			} else {
				trimmedMs += b.durationMs;
				trimmedBytes += b.byteCount;
				if (trimmedMs >= endMs) {
					break;
				}
			}
		}
		return trimmedMs > 0 ? (int) ((8.0 * trimmedBytes) / trimmedMs) : 0;
	}

	/**
	 * The int cast limits the difference to int range, which is ample for test-length times.
	 */
	private static long endAfter(SampleBuffer a, long ts, final int millis) { 
		for (int i = a.readIndex, n = a.count; i < n; i++) {
			if ((int) (a.endTimes[i] - ts) >= millis) {
				return a.endTimes[i];
			}
		}
		return 0;
	}

	/**
	 * Posts 103 or 203 when any positive error is stored, else 102 or 202, with lastThroughput as
	 * the payload.
	 */
	private void finish() {
		Logger.log(this.tag, "done()");
		logStreams();
		int what;
		boolean doError = getErrorCode() > 0;
		if (doError) {
			what = isDownload 
					? 103
					: 203;
		} else {
			what = isDownload 
					? 102
					: 202;
		}
		this.handler.obtainMessage(what, lastThroughput).sendToTarget();
		cleanUp();
	}

	/**
	 * Runs on the coordinator thread for each progress value; if no new bucket is ready, nothing
	 * is recorded or posted for this step.
	 */
	private void onStep(int progress) { 
		RateBucket bi = nextBucket();
		if (bi != null) {
			if ((this.sampleCount >= 0)
					&& (this.sampleCount < this.sampleTimes.length)) {
				this.sampleTimes[this.sampleCount] = SystemInfo
						.elapsedRealtime();
				if (this.isDownload) { 
					this.totalBytesSamples[this.sampleCount] = TrafficStats
							.getTotalRxBytes();
					this.mobileBytesSamples[this.sampleCount] = TrafficStats
							.getMobileRxBytes();
				} else {
					this.totalBytesSamples[this.sampleCount] = TrafficStats
							.getTotalTxBytes();
					this.mobileBytesSamples[this.sampleCount] = TrafficStats
							.getMobileTxBytes();
				}
				this.sampleCount++;
			}
			if ((this.bucketCount >= 0)
					&& (this.bucketCount < this.buckets.length)) {
				this.buckets[this.bucketCount] = bi;
				this.bucketCount++;
			}
			// Upload rates get a 750 ms duration floor; download gets none.
			int uplinkMobileBytes = this.isDownload ? 0
					: 750;
			// Recent rate over the latest 15 buckets, since the slot at bucketCount is null until
			// the array fills.
			this.lastThroughput = rateOfBuckets(this.buckets, this.bucketCount - 15, this.bucketCount,
					uplinkMobileBytes);
			int overallRate = rateFor(uplinkMobileBytes);
			int[] values = { progress, this.lastThroughput, overallRate };
			int what = this.isDownload 
					? 101 
					: 201;
			this.handler.obtainMessage(what, values).sendToTarget();
		}
	}

	/**
	 * Coordinator loop: a 1 s poll timeout doubles as a periodic limit check even when nothing is
	 * posted.
	 */
	private void run() {
		Thread current = Thread.currentThread();
		while (running && !current.isInterrupted()) {
			try {
				Integer progress = queue.poll(1000L, TimeUnit.MILLISECONDS);
				if (progress == null) {
					int elapsedMs = (int) (SystemInfo.elapsedRealtime() - this.testStartTime);
					update(); // may enqueue
					// The guard time of twice timeoutMs ends the test even if no sample has
					// arrived yet.
					if (this.limit.isLimitReached() || elapsedMs > this.timeoutMs * 2) {
						this.results.add(buildResult(elapsedMs, this.limit));
						finish();
						break;
					}
				} else {
					// Compared with equals because values are boxed; -999 cannot clash with
					// percentages 0 to 100.
					if (!STOP_SIGNAL.equals(progress)) {
						if (progress != null) {
							onStep(progress);
						}
					} else {
						finish();
						break;
					}
				}
			} catch (Exception e) {
			}
		}
		// Clearing the flag lets startThread launch a new coordinator for the next test.
		running = false;
	}

	/**
	 * Byte limit takes precedence over time limit; if neither is reached, the guard time was hit
	 * and is reported against 2 * timeoutMs.
	 */
	private InterruptDescription buildResult(int elapsedMs, TransferLimit limit) {
		if (limit.isByteLimitReached()) {
			return new InterruptDescription(InterruptDescription.InterruptReason.DATA_LIMIT_REACHED)
					.withArgs(limit.bytesSent, limit.byteLimit);
		} else if (limit.isTimeLimitReached()) {
			return new InterruptDescription(InterruptDescription.InterruptReason.DURATION_LIMIT_REACHED)
					.withArgs(limit.elapsedMs, limit.timeLimit);
		} else { // guardtime
			return new InterruptDescription(InterruptDescription.InterruptReason.DURATION_LIMIT_REACHED)
					.withArgs(elapsedMs, 2 * this.timeoutMs);
		}
	}

	/**
	 * Starts a coordinator only if none is marked running, so repeated starts share one.
	 */
	private void startThread() {
		if (!running) {
			Thread thread = new Thread(this::run);
			running = true;
			thread.start();
		}
	}

	/**
	 * Writes "mul{streams#duration#bytes", then per stream "|first#last#count#duration#bytes",
	 * then "}".
	 */
	private void appendState(StringBuilder output) {
		output.append("mul");
		output.append("{");
		output.append(this.streamCount);
		output.append("#");
		output.append(this.getDuration());
		output.append("#");
		output.append(this.getTotalBytes());
		for (int i = 0; i < this.streamCount; i++) {
			output.append("|");
			output.append(this.sampleBuffers[i].firstTs);
			output.append("#");
			output.append(this.sampleBuffers[i].lastTs);
			output.append("#");
			output.append(this.sampleBuffers[i].count);
			output.append("#");
			output.append(this.sampleBuffers[i].duration);
			output.append("#");
			output.append(this.sampleBuffers[i].bytes);
		}
		output.append("}");
	}

	/**
	 * Builds five column streams with DataOutputStream (big-endian) and Base64-encodes them: four
	 * leading rows from samples 0 to 4, one row per bucket, and for upload two trailing rows.
	 */
	public void writeLog(StringBuilder out) {
		appendState(out);

		boolean normDl = this.isDownload;
		// The requested size, 128 KiB for download or 1 KiB for upload, is repeated in every row.
		int bufferSize = normDl ? 128 << 10 : 1 << 10;
		String tableName = normDl ? "TableDL" : "TableUL";
		int optRows = normDl ? 0 : 2;

		ByteArrayOutputStream delayBytes = null, bufferBytes = null, apiBytes = null, apiMobileBytes = null, requestedBytes = null;
		DataOutputStream delayWriter = null, bufferWriter = null, apiWriter = null, apiMobileWriter = null, requestedWriter = null;
		try {
			// Presizing only: 2 bytes per short row, 4 per int row.
			int rows = this.bucketCount + 4 + optRows;
			out.append("dt");
			out.append("{");
			out.append(DateUtil.describeTimestamp(this.startTime));
			out.append("}");
			delayBytes = new ByteArrayOutputStream(rows * 2);
			bufferBytes = new ByteArrayOutputStream(rows * 4);
			apiBytes = new ByteArrayOutputStream(rows * 4);
			apiMobileBytes = new ByteArrayOutputStream(rows * 4);
			requestedBytes = new ByteArrayOutputStream(rows * 4);

			delayWriter = new DataOutputStream(delayBytes);
			bufferWriter = new DataOutputStream(bufferBytes);
			apiWriter = new DataOutputStream(apiBytes);
			apiMobileWriter = new DataOutputStream(apiMobileBytes);
			requestedWriter = new DataOutputStream(requestedBytes);
			// Leading rows use deltas between samples 0 to 4; BUF is 0 here.
			for (int i = 1; i < 5; i++) {				
				long t1 = this.sampleTimes[i];
                long t0 = this.sampleTimes[i - 1];
				delayWriter.writeShort((int) (t1 - t0));

                long cmb1 = this.totalBytesSamples[i];
				long cmb0 = this.totalBytesSamples[i - 1];
				long dp = cmb1 - cmb0;

                long cmm1 = this.mobileBytesSamples[i];
				long cmm0 = this.mobileBytesSamples[i - 1];
				long dm = cmm1 - cmm0;

				bufferWriter.writeInt(0);
				apiWriter.writeInt((int) dp);
				apiMobileWriter.writeInt((int) dm);
				requestedWriter.writeInt(bufferSize);
			}
			for (int i = 0; i < this.bucketCount; i++) {
				final RateBucket bucket = this.buckets[i];
				delayWriter.writeShort(bucket.durationMs);
				bufferWriter.writeInt(bucket.byteCount);

				int total = 0;
				int mobile = 0;
				// Bucket i pairs with the sample delta at i + 5, just after the four leading rows;
				// rows past sampleCount write 0.
				int k = i + 5;
				if (k > 0 && k < this.sampleCount) {
					int cm1 = (int) this.totalBytesSamples[k];
					int cm0 = (int) this.totalBytesSamples[k - 1];
					total = cm1 - cm0;
					int cmm1 = (int) this.mobileBytesSamples[k];
					int cmm0 = (int) this.mobileBytesSamples[k - 1];
					mobile = cmm1 - cmm0;
				} else {
					total = 0;
					mobile = 0;
				}

				apiWriter.writeInt(total);
				apiMobileWriter.writeInt(mobile);
				requestedWriter.writeInt(bufferSize);
			}

			// Upload appends rows for the last two sample deltas, marked -1 and -2 in API; without
			// enough samples both rows are zeros with those markers.
			if (!normDl) {
                int k1 = this.sampleCount - 2;
				if (k1 > this.bucketCount && k1 > 0) {
                    long marker1 = this.sampleTimes[k1];
					long marker0 = this.sampleTimes[k1 - 1];
					delayWriter.writeShort((int) (marker1 - marker0));

                    long bu1 = this.totalBytesSamples[k1];
					long bu0 = this.totalBytesSamples[k1 - 1];
					int bu = (int) (bu1 - bu0);

                    long bm1 = this.mobileBytesSamples[k1];
					long bm0 = this.mobileBytesSamples[k1 - 1];
					int bm = (int) (bm1 - bm0);

					bufferWriter.writeInt(bu);
					apiWriter.writeInt(-1);
					apiMobileWriter.writeInt(bm);
					requestedWriter.writeInt(bufferSize);
				} else {
					delayWriter.writeShort(0);
					bufferWriter.writeInt(0);
					apiWriter.writeInt(-1);
					apiMobileWriter.writeInt(-1);
					requestedWriter.writeInt(bufferSize);
				}

                k1 = this.sampleCount - 1;
				if (k1 > this.bucketCount && k1 > 0) {
                    long marker1 = this.sampleTimes[k1];
					long marker0 = this.sampleTimes[k1 - 1];
					delayWriter.writeShort((int) (marker1 - marker0));

                    long au1 = this.totalBytesSamples[k1];
					long au0 = this.totalBytesSamples[k1 - 1];
					int au = (int) (au1 - au0);

                    long am1 = this.mobileBytesSamples[k1];
					long am0 = this.mobileBytesSamples[k1 - 1];
					int am = (int) (am1 - am0);

					bufferWriter.writeInt(au);
					apiWriter.writeInt(-2);
					apiMobileWriter.writeInt(am);
					requestedWriter.writeInt(bufferSize);
				} else {
					delayWriter.writeShort(0);
					bufferWriter.writeInt(0);
					apiWriter.writeInt(-2);
					apiMobileWriter.writeInt(-2);
					requestedWriter.writeInt(bufferSize);
				}
			}
			delayWriter.flush();
			bufferWriter.flush();
			apiWriter.flush();
			apiMobileWriter.flush();
			requestedWriter.flush();

			// Any exception while writing is reported and the table is not appended; the finally
			// block closes streams quietly either way.
			ReportTable table = new ReportTable(tableName, this.bucketCount, 4, optRows);
			table.addColumn("Delay", "ms", "ui16", Base64.encodeToString(delayBytes.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF", "bytes", "i32", Base64.encodeToString(bufferBytes.toByteArray(), Base64.NO_WRAP));
			table.addColumn("API", "bytes", "i32", Base64.encodeToString(apiBytes.toByteArray(), Base64.NO_WRAP));
			table.addColumn("BUF requested", "bytes", "i32", Base64.encodeToString(requestedBytes.toByteArray(), Base64.NO_WRAP));
			table.addColumn("APIMobile", "bytes", "i32", Base64.encodeToString(apiMobileBytes.toByteArray(), Base64.NO_WRAP));
			table.appendTo(out);
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		} finally {
			DataCodec.closeQuietly(delayBytes);
				DataCodec.closeQuietly(delayWriter);
			DataCodec.closeQuietly(bufferBytes);
				DataCodec.closeQuietly(bufferWriter);
			DataCodec.closeQuietly(apiBytes);
				DataCodec.closeQuietly(apiWriter);
				DataCodec.closeQuietly(apiMobileWriter);
			DataCodec.closeQuietly(requestedBytes);
				DataCodec.closeQuietly(requestedWriter);
			
		}
	}
	
	/**
	 * One entry per task slot, including null slots, which logOf turns into an empty JsonBuilder.
	 */
	private void logStreams() {
		if (this.tasks != null && this.tasks.length > 0) {
			for (int i = 0; i < this.tasks.length; i++) {
				JsonBuilder jsonLog = logOf(this.tasks[i]);
				jsonLog.putInt("stream", i);
				log.putJsonObject("log", jsonLog);
			}
		}
	}

	/**
	 * Builds a new wrapper each call; the collected log itself is not cleared.
	 */
	public String getLogJson() {
		return new JsonBuilder().putJsonObject("connLogs", log).toString();
	}

	/**
	 * A null or unknown task yields an empty builder instead of failing.
	 */
	private JsonBuilder logOf(AbstractTask task) {
		if (task instanceof DownloadTask) {
			return ((DownloadTask) task).getTrackerResult();
		} else if (task instanceof UploadTask) {
			return ((UploadTask) task).getTrackerResult();
		} else {
			return new JsonBuilder();
		}
	}

}
