/*
 * Runs a video playback test around an Android MediaPlayer and reports progress as numbered
 * messages on the caller's Handler. start either resolves a YouTube URL on a background thread or
 * posts a MediaSource for a direct URL, and prepareStream then loads that source, arms a timeout
 * and starts traffic monitoring. MediaPlayer callbacks record load time, play time, buffering
 * samples, stalls and completion into shared fields and a SessionLog. Three Runnables on a second
 * Handler poll position, stall time and byte counters. endVideo tears everything down once, and
 * writeJson serializes the collected metrics under "Video".
 */
package com.tm.speedtest2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.tm.autotest.MutedConfig;
import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.consent.Logger;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.UidTrafficStats;
import com.evrezo.observer.DataActivityListener;
import com.lanberio.runtime.RuntimeHub;
import com.tm.speedtest.SpeedTestConfig;
import com.tm.speedtest.result.SessionLog;
import com.tm.u.d.video.MediaSource;
import com.tm.u.d.video.StreamInfo;
import com.tm.u.d.video.YoutubeUrlResolver;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance is registered as every MediaPlayer listener in prepareStream and onPrepared, as a
 * data-activity listener in startMonitoring, and as the JSON writer for the result.
 */
public class VideoTestTask
		implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, JsonWritable,
		DataActivityListener {
	/**
	 * Takes a traffic sample every 500 ms as if data activity had occurred. onDataActivity posts
	 * it only once, guarded by samplingScheduled, and after that it re-posts itself until
	 * stopMonitoring or endVideo removes it.
	 */
	private final Runnable trafficPoller = new Runnable() {
		@Override
		public void run() {
			VideoTestTask.this.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT, RuntimeHub.getNetworkProvider().getSubscriptionId());
			VideoTestTask.this.uiHandler.postDelayed(this, 500L);
		}
	};
	/**
	 * Sends the playback position as message 717 and lines up the next run with the next whole
	 * second. For example, position 2350 gives a delay of 1000 - 350 = 650 ms, so the next run
	 * comes near 3000. It stops rescheduling once the player is not playing.
	 */
	private final Runnable positionPoller = new Runnable() {
		@Override
		public void run() {
			if (VideoTestTask.this.mediaPlayer != null) {
				int position = VideoTestTask.this.mediaPlayer.getCurrentPosition();
				VideoTestTask.this.eventHandler.obtainMessage(717, Integer.valueOf(position)).sendToTarget();
				if (VideoTestTask.this.mediaPlayer.isPlaying()) {
					VideoTestTask.this.uiHandler.postDelayed(this, 1000 - position % 1000);
				}
			}
		}
	};
	/**
	 * While a stall lasts, adds its time to the total every second, so the reported stall time
	 * grows during a long stall and not only when the stall ends.
	 */
	private final Runnable stallPoller = new Runnable() {
		@Override
		public void run() {
			VideoTestTask.this.accumulateStallTime();
			if (VideoTestTask.this.stalling) {
				VideoTestTask.this.uiHandler.postDelayed(this, 1000L);
			}
		}
	};
	private final SessionLog eventTracker;
	private final Handler eventHandler;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the constructor
	 * must run on a thread that has one.
	 */
	private final Handler uiHandler;
	/**
	 * loadStart, preparedTime and stopTime are elapsedRealtime marks: load time is preparedTime -
	 * loadStart and play time is stopTime - preparedTime.
	 */
	private long loadStart;
	private long preparedTime;
	private long stopTime;
	private MediaPlayer mediaPlayer;
	private boolean finished;
	private boolean hasStalls;
	private String errorMessage;
	/**
	 * Used as the delay for timeout message 722. A positive configured video duration replaces the
	 * 60 s default.
	 */
	private long timeoutMs = 60000L;
	/**
	 * Four parallel 180-slot arrays that recordSample fills at the same index. Their elements stay
	 * null until prepareStream zero-fills them.
	 */
	private Integer[] bufferVector;
	private Integer[] positionVector;
	private Integer[] playTimeVector;
	private Integer[] timeVector;
	/**
	 * Keeps counting past 180 even though writes stop there.
	 */
	private int sampleIndex;
	/**
	 * The highest buffering percent seen so far. onBufferingUpdate only ever raises it.
	 */
	private int bufferPercent;
	private SpeedTestConfig config;
	private boolean prepared = false;
	private boolean ended = false;
	private int duration = 0;
	private int position = 0;
	private Uri uri = null;
	private JsonBuilder envPre = new JsonBuilder();
	private JsonBuilder envPost = new JsonBuilder();
	private MediaSource stream = null;
	private boolean stalling = false;
	private int stallCount = 0;
	private long totalStallTime = 0L;
	private long stallStart = 0L;
	private long startBytes = 0L;
	/**
	 * Holds the value of SystemInfo.getTopAppUid(). Byte counters are read only while it is
	 * positive.
	 */
	private int subscriptionId = -1;
	private long bytesTransferred = 0L;
	private long lastBytes = 0L;
	private long lastTime = 0L;
	private long startTime = 0L;
	private long endTime = 0L;
	/**
	 * When Wi-Fi was connected at construction, device-wide TrafficStats totals are used.
	 * Otherwise per-uid counts are used.
	 */
	private boolean useTrafficStats = false;
	/**
	 * Created in startMonitoring. Until then it is null, and computeAverageBitrate returns 0.
	 */
	private List<Long> throughputSamples;
	private boolean muted = false;
	private int videoDuration = -1;
	private boolean samplingScheduled = false;
	/**
	 * Set by endVideo. isAborted counts 722, 723, 725 and 726 as aborted, so the default 709 is
	 * not.
	 */
	private int finishFlag = 709;

	public VideoTestTask(SpeedTestConfig _stConfiguration, Handler _handler,
	              MediaPlayer mediaPlayer) {
		final long now = SystemInfo.elapsedRealtime();
		eventTracker = new SessionLog(SystemInfo.getCurrentTime(), SystemInfo.elapsedRealtime());
		loadStart = now;
		preparedTime = now;
		stopTime = now;
		finished = false;
		hasStalls = false;
		errorMessage = null;
		eventHandler = _handler;
		duration = 0;
		prepared = false;
		bufferVector = new Integer[180];
		positionVector = new Integer[180];
		playTimeVector = new Integer[180];
		timeVector = new Integer[180];
		sampleIndex = 0;
		bufferPercent = 0;
		this.mediaPlayer = mediaPlayer;
		config = _stConfiguration;
		// A zero or negative configured duration keeps the 60000 ms timeout.
		if (config.getVideoDuration() > 0) {
			timeoutMs = config.getVideoDuration();
		}
		uiHandler = new Handler();
		useTrafficStats = NetworkUtils.isWifiConnected();
		Logger.debug("RO.VideoTestTask", "VideoTestTask constructor");
		muted = config instanceof MutedConfig;
	}

	/**
	 * Marks the wall-clock start and logs OnInit. Neither branch touches the player; loading
	 * begins only when prepareStream receives a MediaSource.
	 */
	public void start() {
		startTime = SystemInfo.getCurrentTime();
		eventTracker.recordEvent(SessionLog.EventType.OnInit);
		if (config.isVideoYt()) {
			startYoutube(config.getVideoUrl());
		} else {
			final MediaSource mediaSource = new MediaSource();
			mediaSource.setUrl(config.getVideoUrl());
			mediaSource.setTitle(config.getVideoTitle());
			// A direct URL needs no resolving, so the source is handed to the event handler at
			// once as message 706.
			eventHandler.obtainMessage(706, mediaSource).sendToTarget();
		}
	}

	private void startYoutube(String youtubeUrl) {
		// Resolution runs on its own thread and is given eventHandler to report through.
		final YoutubeUrlResolver resolver = new YoutubeUrlResolver(eventHandler, youtubeUrl, config);
		new Thread(resolver).start();
	}

	/**
	 * Returns false and sets errorMessage for a null stream, a null URI or a failing
	 * setDataSource. Returns true once asynchronous preparation has begun, and its completion
	 * arrives in onPrepared.
	 */
	public boolean prepareStream(MediaSource stream, Context _ctx) {
		if (stream != null && stream.getUri() != null) {
			this.stream = stream;
			// Monitoring starts before the data source is set, so the byte baseline is taken
			// before stream traffic.
			startMonitoring();
			// Arms the overall timeout here. onPrepared removes it and arms it again, so the limit
			// is then measured from preparation.
			eventHandler.sendEmptyMessageDelayed(722, timeoutMs);
			final long now = SystemInfo.elapsedRealtime();
			loadStart = now;
			preparedTime = now;
			stopTime = now;
			finished = false;
			hasStalls = false;
			errorMessage = null;
			duration = 0;
			// Zero-filling makes unused slots serialize as 0 rather than null.
			for (int i = 0; i < 180; ++i) {
				bufferVector[i] = 0;
				positionVector[i] = 0;
				playTimeVector[i] = 0;
				timeVector[i] = 0;
			}
			prepared = false;
			sampleIndex = 0;
			bufferPercent = 0;
			if (mediaPlayer == null) {
				try {
					uri = stream.getUri();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(_ctx, uri);
					if (mediaPlayer == null) {
						errorMessage = "MediaPlayer creation failed for url:" + stream.getUri();
						return false;
					}
				} catch (Exception e) {
					NetPerformMonitor.reportError(e);
					errorMessage = e.getMessage();
					return false;
				}
			} else {
				// A reused player is reset first because setDataSource is only valid in the idle
				// state.
				mediaPlayer.reset();
				try {
					uri = stream.getUri();
					mediaPlayer.setDataSource(_ctx, uri);
				} catch (Exception e2) {
					NetPerformMonitor.reportError(e2);
					errorMessage = e2.getMessage();
					return false;
				}
			}
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			// Returns at once; onPrepared or onError follows.
			mediaPlayer.prepareAsync();
			Logger.debug("RO.VideoTestTask", "video started");
			return true;
		}
		errorMessage = "VideoTestTask start failed - stream invalid";
		return false;
	}

	public void cancel() {
		endVideo(726);
	}

	/**
	 * The flag is stored on every call, but the teardown below runs once, guarded by ended.
	 */
	public void endVideo(int finishFlag) {
		this.finishFlag = finishFlag;
		if (!ended) {
			eventHandler.removeMessages(709);
			eventHandler.removeMessages(704);
			// Setting prepared also keeps a late onPrepared from arming the 722 timeout again.
			prepared = true;
			ended = true;
			// finished is set before onCompletion runs, so that call records the completion and
			// the stall verdict but does not schedule message 709. onCompletion then overwrites
			// position with the duration.
			if (!finished) {
				stopTime = SystemInfo.elapsedRealtime();
				finished = true;
				if (mediaPlayer != null) {
					duration = mediaPlayer.getDuration();
					position = mediaPlayer.getCurrentPosition();
					onCompletion(mediaPlayer);
				}
			}
			releasePlayer();
			stopMonitoring();
			if (uiHandler != null) {
				uiHandler.removeCallbacks(positionPoller);
				uiHandler.removeCallbacks(trafficPoller);
				uiHandler.removeCallbacks(stallPoller);
				// Clears every pending callback and message on uiHandler, the three pollers
				// included.
				uiHandler.removeCallbacksAndMessages(null);
			}
			this.endTime = SystemInfo.getCurrentTime();
			// Only timeout (722) and cancel (726) log an event; other flags such as 723 log none.
			if (this.finishFlag == 722) {
				this.eventTracker.recordEvent(SessionLog.EventType.OnTimeOut);
			} else if (this.finishFlag == 726) {
				this.eventTracker.recordEvent(SessionLog.EventType.OnCanceled);
			}
			this.eventTracker.setReferenceEndTimestamp(this.endTime);
			Logger.debug("RO.VideoTestTask", "VideoTestTask endVideo()");
		}

	}

	/**
	 * Called from onBufferingUpdate. timeVector holds ms since loadStart and playTimeVector ms
	 * since preparation, or 0 before it. For example, a sample taken 4200 ms after load and 3000
	 * ms after preparation stores 4200 and 3000.
	 */
	private void recordSample() {
		if (sampleIndex < 180) {
			bufferVector[sampleIndex] = bufferPercent;

			if (mediaPlayer != null) {
				positionVector[sampleIndex] = mediaPlayer.getCurrentPosition();
			} else {
				positionVector[sampleIndex] = 0;
			}
			timeVector[sampleIndex] = (int) (SystemInfo.elapsedRealtime() - loadStart);
			if (prepared) {
				playTimeVector[sampleIndex] = (int) (SystemInfo.elapsedRealtime() - preparedTime);
			} else {
				playTimeVector[sampleIndex] = 0;
			}
		}
		// The increment sits outside the guard, so once 180 samples exist later ones are dropped.
		sampleIndex++;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true below marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		eventTracker.recordEvent(SessionLog.EventType.OnError, new int[]{what, extra});

		eventHandler.removeMessages(704);
		if (!finished) {
			// The follow-up message 723 is delayed by one second and sent only if the test had not
			// already finished.
			eventHandler.sendEmptyMessageDelayed(723, 1000);
		}
		errorMessage = what + "|" + extra;
		stopTime = SystemInfo.elapsedRealtime();

		if (mp != null) {
			duration = mp.getDuration();
			position = mp.getCurrentPosition();
		}
		long diff = (stopTime - preparedTime - duration);

		finished = true;
		// Counts as stalled when play time and media duration differ by at least 1 s. For example,
		// prepared at 10000, stopped at 25500 with duration 14000 gives diff 1500, which is
		// stalled.
		hasStalls = (diff >= 1000) || (diff <= -1000);
		Logger.debug("RO.VideoTestTask", "VideoTestTask onError()");
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		eventTracker.recordEvent(SessionLog.EventType.OnCompletion);

		// Cancels pending timeout and error messages so that only the completion path reports.
		eventHandler.removeMessages(704);
		eventHandler.removeMessages(722);
		eventHandler.removeMessages(723);
		eventHandler.removeMessages(709);
		eventHandler.sendEmptyMessage(715);
		if (!finished) {
			// Only the first completion schedules 709. The one reached through endVideo skips it
			// because finished is already true.
			eventHandler.sendEmptyMessageDelayed(709,
					1000);
		}
		finished = true;
		stopTime = SystemInfo.elapsedRealtime();
		duration = mp.getDuration();
		position = duration;
		long diff = (stopTime - preparedTime);
		Logger.debug("RO.VideoTestTask", "CompletionTime[ms]: " + diff);
		Logger.debug("RO.VideoTestTask", "VideoTestTask: CompletionTime[ms]: " + diff);
		diff -= mp.getDuration();
		// Play time within ±1 s of the media duration means no stalls. For example, prepared at
		// 5000, stopped at 35400 with duration 30000 gives diff 400, so there are no stalls.
		if ((diff < 1000) && (diff > -1000)) {
			Logger.debug("RO.VideoTestTask", " videotest no stalls");
			hasStalls = false;
		} else {
			hasStalls = true;
			Logger.debug("RO.VideoTestTask", " videotest with stalls");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		eventTracker.recordEvent(SessionLog.EventType.OnPrepared);

		preparedTime = SystemInfo.elapsedRealtime();
		long diff = preparedTime - loadStart;
		Logger.debug("RO.VideoTestTask", "Time to load video[ms]:" + diff);
		Logger.debug("RO.VideoTestTask", "VideoTestTask: Time to load video[ms]:" + diff);

		// Load time goes out as message 700, followed by 712.
		eventHandler.obtainMessage(700, Long.valueOf(diff)).sendToTarget();
		eventHandler.sendEmptyMessage(712);
		eventHandler.removeMessages(709);
		eventHandler.removeMessages(722);
		// The timeout from prepareStream was just removed. It is armed again, measured from now,
		// only on the first preparation.
		if (!prepared) {
			eventHandler.sendEmptyMessageDelayed(722,
					timeoutMs);
		}
		prepared = true;
		if (muted) {
			mediaPlayer.setVolume(0.0f, 0.0f);
		}
		videoDuration = mediaPlayer.getDuration();
		// The resolution is taken from the player only for non-YouTube sources that are not
		// StreamInfo.
		applyVideoSize(mediaPlayer);
		// Registered only after preparation, so every buffering sample has a nonzero play time in
		// recordSample.
		mediaPlayer.setOnBufferingUpdateListener(this);
		startPlayer(mediaPlayer);
	}

	private void startPlayer(MediaPlayer player) {
		eventTracker.recordEvent(SessionLog.EventType.OnVideoStarted);

		player.start();
	}

	private void applyVideoSize(MediaPlayer player) {
		if (!config.isVideoYt() && !(stream instanceof StreamInfo)) {
			stream.getResolution().setSize(player.getVideoWidth(), player.getVideoHeight());
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Lower percentages are ignored. Equal ones are still reported and sampled.
		if (percent >= bufferPercent) {
			bufferPercent = percent;

			if (eventHandler != null) {
				eventHandler.obtainMessage(716, Integer.valueOf(percent)).sendToTarget();
				// A fully buffered stream ends traffic monitoring early, which also sends the
				// average bitrate as 724. endVideo later calls stopMonitoring again.
				if (percent == 100) {
					eventHandler.sendEmptyMessage(713);
					stopMonitoring();
				}
			}
			recordSample();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		eventTracker.recordEvent(SessionLog.EventType.OnInfo, new int[]{what, extra});

		// Code 3 starts position polling. 701 opens a stall, counts it and starts stall polling.
		// 702 adds the remaining stall time and stops polling. Returning false leaves other
		// handling of the info to MediaPlayer.
		switch (what) {
			case 3:  // video rendering started
				eventHandler.sendEmptyMessage(714);
				uiHandler.postDelayed(positionPoller, 100L);
				break;
			case 701:  // buffering started
				stalling = true;
				stallStart = SystemInfo.getCurrentTime();
				incrementStallCount();
				uiHandler.postDelayed(stallPoller, 100L);
				break;
			case 702:  // buffering ended
				accumulateStallTime();
				uiHandler.removeCallbacks(stallPoller);
				stalling = false;
				break;
		}
		return false;
	}

	private void incrementStallCount() {
		stallCount = (stallCount + 1);
		eventHandler.obtainMessage(721, Integer.valueOf(stallCount)).sendToTarget();
	}

	/**
	 * Each call adds the time since stallStart and then moves stallStart to now, so no interval is
	 * counted twice. For example, a stall polled at +1100 ms and ended at +1600 ms adds 1100 + 500
	 * = 1600.
	 */
	private void accumulateStallTime() {
		if (stalling) {
			long currentTime = SystemInfo.getCurrentTime();
			totalStallTime += Math.abs(currentTime - stallStart);
			eventHandler.obtainMessage(720, Long.valueOf(totalStallTime)).sendToTarget();
			stallStart = currentTime;
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A 0x0 size is not logged.
		if ((width == 0) && (height == 0)) {
			return;
		}
		eventTracker.recordEvent(SessionLog.EventType.OnVideoSizeChanged, new int[]{width, height});
	}

	public long getLoadTime() {
		// Gives 0 until onPrepared moves preparedTime past loadStart.
		return preparedTime > loadStart ? preparedTime - loadStart : 0;
	}

	public int getPlayTime() {
		// Reports 0 until the test has finished, even if playback has started.
		return stopTime > preparedTime && finished ? (int) (stopTime - preparedTime) : 0;
	}

	public int getStallCount() {
		return stallCount;
	}

	public int getStallTime() {
		return (int) totalStallTime;
	}

	public int getDelayTime() {
		// Wall time since preparation minus the final position. For example, 32000 ms elapsed with
		// position 30000 gives 2000 ms of delay. Unlike getPlayTime, it does not check finished.
		return stopTime > preparedTime ? (int) (stopTime - preparedTime) - position : 0;
	}

	public int getDuration() {
		return duration;
	}


	public long getAverageBitrate() {
		return computeAverageBitrate();
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public void setEnvPost(JsonBuilder envPost) {
		this.envPost = envPost;
	}

	public void setEnvPre(JsonBuilder envPre) {
		this.envPre = envPre;
	}

	public MediaSource getStream() {
		return stream;
	}

	private void releasePlayer() {
		// stop has its own try, so an IllegalStateException from stop in a state that does not
		// allow it still lets reset and release run.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				NetPerformMonitor.reportError(e);
			}
			try {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnInfoListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.setOnVideoSizeChangedListener(null);
				mediaPlayer.setOnBufferingUpdateListener(null);
			} catch (IllegalStateException e) {
				NetPerformMonitor.reportError(e);
			}
		}
	}

	/**
	 * Resets the counters, registers for data-activity callbacks and, when the uid is positive,
	 * takes rx+tx as the baseline. lastBytes keeps rx only, because bitrates use received bytes
	 * alone.
	 */
	private void startMonitoring() {
		startBytes = 0L;
		lastBytes = 0L;
		lastTime = SystemInfo.getCurrentTime();
		throughputSamples = new ArrayList<>();

		NetPerformMonitor.getInstance().getMonitoringListeners().addDataActivityListener(this);
		subscriptionId = SystemInfo.getTopAppUid();
		if (subscriptionId > 0) {
			startBytes = (lastBytes = getRxBytes()) + getTxBytes();
		}
		// On Wi-Fi the first sample is taken at once, which also starts trafficPoller.
		if (NetworkUtils.isWifiConnected()) {
			onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT, RuntimeHub.getNetworkProvider().getSubscriptionId());
		}
	}

	private void stopMonitoring() {
		uiHandler.removeCallbacks(trafficPoller);
		NetPerformMonitor.getInstance().getMonitoringListeners().removeDataActivityListener(this);

		// Reports the mean of the bitrate samples collected so far as message 724.
		eventHandler.obtainMessage(724, Long.valueOf(getAverageBitrate())).sendToTarget();
	}

	private long getRxBytes() {
		if (useTrafficStats) {
			return TrafficStats.getTotalRxBytes();
		}
		return UidTrafficStats.getRxBytes(subscriptionId);
	}

	private long getTxBytes() {
		if (useTrafficStats) {
			return TrafficStats.getTotalTxBytes();
		}
		return UidTrafficStats.getTxBytes(subscriptionId);
	}

	@Override
	public void onDataActivity(int dir, int subscriptionId) {
		Logger.debug("RO.VideoTestTask", "dir:" + dir);
		if (this.subscriptionId > 0) {
			long rxBytes = getRxBytes();
			// Total rx+tx since the baseline, reported as 719.
			bytesTransferred = (getTxBytes() + rxBytes - startBytes);
			Logger.debug("RO.VideoTestTask", "bytes: " + bytesTransferred);

			eventHandler.obtainMessage(719, Long.valueOf(bytesTransferred)).sendToTarget();
			long ts = SystemInfo.getCurrentTime();
			// elapsed time in seconds
			float duration = Math.abs(ts - lastTime) / 1000f;

			// Bits per second from received bytes only. For example, 250000 bytes over 0.5 s gives
			// 250000 * 8 / 0.5 = 4,000,000.
			long bitrate = (long) (Math.abs(rxBytes - lastBytes) * 8L /duration);

			// a zero interval yields an infinite rate, which is skipped here
			if ((bitrate > 0L) && (bitrate < Long.MAX_VALUE)) {
				if (throughputSamples != null) {
					throughputSamples.add(bitrate);
				}
				Logger.debug("RO.VideoTestTask", "bytes/ms: " + bitrate);
				eventHandler.obtainMessage(718, Long.valueOf(bitrate)).sendToTarget();
				// lastTime and lastBytes advance only when a sample is accepted, so a zero-byte
				// interval merges into the next one.
				lastTime = ts;
				lastBytes = rxBytes;
			}
			if (!samplingScheduled) {
				samplingScheduled = true;
				uiHandler.postDelayed(trafficPoller, 100L);
			}
		}
	}

	/**
	 * Arithmetic mean of the samples, truncated to long; [3000000, 5000000] gives 4000000, and an
	 * empty or null list gives 0.
	 */
	private long computeAverageBitrate() {
		double average = 0.0D;
		if ((throughputSamples != null) && (!throughputSamples.isEmpty())) {
			long sum = 0L;
			for (Long bps : throughputSamples) {
				sum += bps.longValue();
			}
			average = sum * 1.0D / throughputSamples.size();
		}
		return (long) average;
	}

	private int getConfigResolution() {
		return config.getVideoRes();
	}

	private boolean isAborted() {
		return (finishFlag == 722) || (finishFlag == 723) || (finishFlag == 725) || (
				finishFlag == 726);
	}

	@Override
	public void writeJson(JsonBuilder message) {
		JsonBuilder json = new JsonBuilder();
		json.putInt("v", 7);
		json.putString("burl", config.getVideoUrl());
		MediaSource source = getStream();
		if (source != null) {
			source.writeJson(json);
		}
		json.putEncodedLong("dt", startTime).putEncodedLong("dtE", endTime).putInt("cfgres",
				getConfigResolution()).putBoolean("can", isAborted()).putInt("LE", duration)
				.putLong("LT", getLoadTime()).putInt("PT", getPlayTime()).putInt("POT", position)
				.putInt("ST", getDelayTime()).putLong("STBuff", totalStallTime)
				.putInt("STCnt", stallCount).putString("er", errorMessage);
		if ((bufferVector != null) && (positionVector != null) && (playTimeVector != null) && (
				timeVector != null)) {
			json.putJoined("BUF_VEC", "|", Arrays.asList(bufferVector));
			json.putJoined("POT_VEC", "|", Arrays.asList(positionVector));
			json.putJoined("PT_VEC", "|", Arrays.asList(playTimeVector));
			json.putJoined("T_VEC", "|", Arrays.asList(timeVector));
		}
		json.putAll(envPre);
		json.putAll(envPost);
		if (eventTracker != null) {
			json.putString("VideoTs", eventTracker.serialize());
		}
		message.putJsonObject("Video", json);
	}

	/**
	 * Registered in prepareStream but does nothing.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

}
