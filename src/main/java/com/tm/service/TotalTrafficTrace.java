/*
 * Takes device-wide byte counters from TrafficStats and writes them as JSON snapshots to the
 * monitor's metadata under this object's title. The constructor registers the object with the
 * monitor singleton as a connection listener, as a network listener and as a tag header. It then
 * queues a snapshot five minutes out and takes an initial one. Connection and Wi-Fi state events
 * and each report send also take snapshots. Only the connection-state ones are throttled, against
 * the last recorded snapshot.
 */
package com.tm.service;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;

import com.tm.concurrent.TaskExecutor;
import com.tm.json.JsonBuilder;
import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.ReportSource;
import com.evrezo.observer.DataConnectionListener;
import com.evrezo.observer.NetworkEventListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TotalTrafficTrace implements NetworkEventListener, DataConnectionListener, ReportSource, ReportSource.ReportPayload {

	/**
	 * Each label is copied into the trigger field of a snapshot.
	 */
	public enum Trigger {
		onInitialized(0, "init"),
		onScheduled(1, "scheduler"),
		onDataConnectionStateChanged(2, "onDataConnectionStateChanged"),
		onWifiStateChanged(3, "onWifiStateChanged"),
		onMessagePackAndSend(4, "onMessagePackAndSend");

		private final int code;
		private final String label;

		Trigger(int code, String label) {
			this.code = code;
			this.label = label;
		}
	}

	/**
	 * These hold the time and total counters of the last recorded snapshot, and shouldRecord
	 * compares against them.
	 */
	private long				lastTime			= 0L;
	private long				lastRxBytes			= 0L;
	private long				lastTxBytes			= 0L;

	public TotalTrafficTrace() {
		NetPerformMonitor.getInstance().getMonitoringListeners().register((DataConnectionListener)this);
		NetPerformMonitor.getInstance().getMonitoringListeners().register((NetworkEventListener)this);
		NetPerformMonitor.getInstance().addTagHeader(this);
		TaskExecutor.getScheduler().schedule(5, TimeUnit.MINUTES, () -> {
			buildSnapshot(Trigger.onScheduled);
		});
		buildSnapshot(Trigger.onInitialized);
	}
	
	@Override
	public void onDataConnectionChanged(int state, int networkType, int subscriptionId) {
		// Other state values are ignored; only 2 and 0 lead to a throttled snapshot.
		if(state == 2 || state == 0){
			buildSnapshot(Trigger.onDataConnectionStateChanged);
		}			
	}

	@Override
	public void onSignalStrengthChanged(int rssi) {
	}

	@Override
	public void onScanResultsAvailable(List<ScanResult> scanResults){
	}

	@Override
	public void onWifiStateChanged(int wifiState) {
		
		// Only states 3 and 1 take a snapshot, and this trigger is never throttled.
		if(wifiState == 3 || wifiState == 1){
			buildSnapshot(Trigger.onWifiStateChanged);
		}
	}

	@Override
	public void onNetworkInfoChanged(NetworkInfo networkInfo) {

	}
  
	@Override
	public String getTitle() {
		return "TotalTrafficTrace";
	}

	@Override
	public String getSummary() {
		return "v{1}";
	}

	@Override
	public StringBuilder onSend() {
		// Each send records a fresh, unthrottled snapshot in the metadata and also returns its
		// JSON.
		return new StringBuilder(buildSnapshot(Trigger.onMessagePackAndSend));
	}

	@Override
	public ReportSource.ReportPayload getSender() {
		return this;
	}

	private String buildSnapshot(Trigger trigger) {
		JsonBuilder data = new JsonBuilder();
		long time = SystemInfo.getCurrentTime();
		long totalRxBytes = TrafficStats.getTotalRxBytes();
		long totalTxBytes = TrafficStats.getTotalTxBytes();

		if (shouldRecord(trigger, time, totalRxBytes, totalTxBytes)) {
			data.putJsonObject("entry",
					new JsonBuilder()
							.putEncodedLong("ts", time)
							.putString("trigger", trigger.label)
							.putBoolean("isMobile", NetworkUtils.isMobileConnected())
							.putLong("totalRx", totalRxBytes)
							.putLong("totalTx", totalTxBytes)
							.putLong("mobileRx", TrafficStats.getMobileRxBytes())
							.putLong("mobileTx", TrafficStats.getMobileTxBytes()));
			// The last-recorded fields move only on this branch, so the throttle window counts
			// from the last written entry, not from the last event.
			NetPerformMonitor.getInstance().writeMetadata(getTitle(), data.toString());
			lastTime = time;
			lastRxBytes = totalRxBytes;
			lastTxBytes = totalTxBytes;
		}
		return data.toString();
	}

	/**
	 * Suppose the last entry was at 0 ms with 1,000,000 RX bytes. A connection event at 5,000 ms
	 * with 1,050,000 RX fails every test and is dropped. One at 12,000 ms passes the time test.
	 * Because of Math.abs, a large drop in a counter also counts.
	 */
	private boolean shouldRecord(Trigger trigger, long currentTime, long currentRxBytes, long currentTxBytes) {
		return trigger != Trigger.onDataConnectionStateChanged
				|| Math.abs(currentTime - lastTime) > 10_000L
				|| Math.abs(currentRxBytes - lastRxBytes) > 100_000L
				|| Math.abs(currentTxBytes - lastTxBytes) > 100_000L;
	}
}
