/*
 * Turns one finished BackgroundTrafficReporter block into JSON and stores it as monitor metadata
 * under the tag given at construction. report first checks that the feature is enabled and that
 * the block has both a first and a last sample. buildBlockReport then nests the block's totals,
 * rates, top speeds, state values, environment and signal data under a "block" key, and
 * buildAppInfo adds the significant app's figures.
 */
package com.tm.background;

import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;

class BlockReporter {

	private final BackgroundTrafficReporter block;
	private final String tag;
	
	BlockReporter(BackgroundTrafficReporter reporter, String tag) {
		this.tag = tag;
		block = reporter;
	}

	/*
	 * Produce report and add it to the monitor's metadata
	 */
	void report() {
		if (BackgroundTraffic.isEnabled() 
			&& block.firstSample != null && block.lastSample != null) {
			NetPerformMonitor.getInstance().writeMetadata(tag, buildBlockReport().toString());
			}
	}

	private com.tm.json.JsonBuilder buildBlockReport() {
		com.tm.json.JsonBuilder report = new com.tm.json.JsonBuilder()
			.putEncodedLong("ts", block.firstSample.timestamp)
			.putLong("duration", block.lastSample.timestamp - block.firstSample.timestamp)
			.putLong("rxKb", block.rxKb)
			.putLong("txKb", block.txKb)
			.putLong("rxSpeedKbits", block.rxBitrate)
			.putLong("txSpeedKbits", block.txBitrate)
			.putJsonObject("significantApp", buildAppInfo())
			.putJoined("topSpeeds", "|", block.topRates.descendingSet())
			.putInt("aud", block.maxSampleN)
			.putInt("dis", block.firstState)
			.putInt("state", block.score)
			.putBoolean("isMobile",block.firstSample.connected)
			.putString("foregroundApp", block.getSignificantAppName())
			.putAll(block.getEnvironmentPost());

        if (block.firstSample.signalReport != null) {
        	// sigt is the first sample's timestamp minus its lastChange, divided by 1000, and is
        	// left out when the two are equal.
        	long deltaNs = block.firstSample.timestamp - block.firstSample.lastChange;
        	if (deltaNs != 0) {
        		report.putLong("sigt", deltaNs / 1000);
        	}
        	report.putAll(block.firstSample.signalReport);
        }
        // "ws" is added only when a session exists; flushProbe is called each time a report is
        // built.
        if (NetPerformMonitor.getSession() != null) {
			report.putJsonObject("ws", NetPerformMonitor.getSession().flushProbe());
        }
		// The result has the shape {"block": {...}}.
		return new com.tm.json.JsonBuilder().putJsonObject("block", report);
	}

	private com.tm.json.JsonBuilder buildAppInfo() {
			return new com.tm.json.JsonBuilder()
				.putString("packageName", getPackageName())
				.putInt("importance", getImportance())
				.putLong("rxKb", block.appRxKb)
				.putLong("txKb", block.appTxKb)
				.putLong("rxSpeedKbits", block.appRxBitrate)
				.putLong("txSpeedKbits", block.appTxBitrate);
	}
	
	private String getPackageName() {
		// Without a significant app, the package name is empty here and getImportance returns -1.
		if (block.getSignificantApp() != null) {
			return RuntimeHub.getPackageProvider().getPackageNameForUid(block.getSignificantApp().uid);
		}
		return "";		
	}

	private int getImportance() {
		if (block.getSignificantApp() != null) {
			return block.getSignificantApp().importance;
		}
		return -1;
	}

}
