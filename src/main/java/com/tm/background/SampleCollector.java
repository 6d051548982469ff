/*
 * Groups consecutive traffic samples into runs of fast transfer in one direction on an unchanged
 * network, then hands each finished run of at least three samples to a BackgroundTrafficReporter
 * on its own thread. addSample compares each new sample with the last one kept; when any check
 * fails, sendSamples flushes the run and the new sample starts the next. The per-uid counter
 * stamps stats on the second and last samples of a run and is passed to the reporter.
 */
package com.tm.background;

import com.tm.monitoring.EventLogger;
import com.tm.monitoring.EventLogger.EnvironmentType;

import java.util.ArrayList;
import java.util.List;

public class SampleCollector {

	enum Direction {
		UNKNOWN, DOWNLOAD, UPLOAD
	}

	/**
	 * Set from the first two samples of a run and reset to UNKNOWN by clear.
	 */
	Direction direction;
	ArrayList<TrafficSample> samples;
	private String tag;
	private BackgroundTrafficStats counter = new BackgroundTrafficStats();
	
	SampleCollector(String tag) {
		this.tag = tag;
		this.direction = Direction.UNKNOWN;
		samples = new ArrayList<TrafficSample>();
	}
	
	void resetCounter() {
		counter.refreshSamples();
	}

	public void addSample(TrafficSample sampleToAdd) {
		if (samples.isEmpty()) {
			samples.add(sampleToAdd);
		} else {
			TrafficSample sampleToCompare = samples.get(samples.size() - 1);
			if (direction == Direction.UNKNOWN) {
				// Direction is decided once per run from its first two samples, and later samples
				// must match it.
				direction = directionOf(sampleToAdd, sampleToCompare);
			}
			if (sameDirection(sampleToAdd, sampleToCompare, direction)
					&& isHighRate(sampleToAdd, sampleToCompare)
					&& sameApp(sampleToAdd, sampleToCompare)
					&& sameNetwork(sampleToAdd, sampleToCompare)
					&& sameState(sampleToAdd, sampleToCompare)
					&& sameLocation(sampleToAdd, sampleToCompare)
					&& sameConnection(sampleToAdd, sampleToCompare)) {
				// Keep adding samples to current collection
				samples.add(sampleToAdd);
				// The second sample gets per-uid stats as an early reading; sendSamples stamps the
				// last one.
				if (samples.size() == 2) {
					samples.get(1).cells = counter.buildUidStats();
				}
			} else {
				// Send collected samples and reset collection to include just the new sample
				sendSamples();
				samples.add(sampleToAdd);
			}
		}
	}

	/**
	 * Ties, including no traffic at all, count as UPLOAD.
	 */
	static Direction directionOf(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		return ((sampleToAdd.rxBytes - sampleToCompare.rxBytes) > (sampleToAdd.txBytes - sampleToCompare.txBytes)) ? Direction.DOWNLOAD
				: Direction.UPLOAD;
	}

	static boolean sameDirection(TrafficSample sampleToAdd, TrafficSample sampleToCompare, Direction currentDirection) {
		return (directionOf(sampleToAdd, sampleToCompare) == currentDirection);
	}

	static boolean isHighRate(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		final long deltaDown = sampleToAdd.rxBytes - sampleToCompare.rxBytes;
		final long deltaUp = sampleToAdd.txBytes - sampleToCompare.txBytes;
		final long deltaDuration = sampleToAdd.timestamp - sampleToCompare.timestamp;
		// Integer division means a direction needs at least 2 bytes per ms across a gap of at most
		// 2500 ms; e.g. 1999 bytes over 1000 ms gives 1 and fails, while 2000 gives 2 and passes.
		// The zero-duration test comes first and avoids dividing by zero.
		return (deltaDuration != 0) && (deltaDuration <= 2500) && ((deltaDown / deltaDuration > 1) || (deltaUp / deltaDuration > 1)); // bytes per ms
	}

	static boolean sameApp(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		// Compares currentCell values; null on either side fails.
		return sampleToAdd.currentCell != null && sampleToCompare.currentCell != null && sampleToCompare.currentCell.equals(sampleToAdd.currentCell);
	}
	
	static boolean sameNetwork(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		return sampleToAdd.operator != null && sampleToCompare.operator != null && sampleToCompare.operator.equals(sampleToAdd.operator);
	}

	static boolean sameState(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		return sampleToAdd.roaming == sampleToCompare.roaming;
	}

	static boolean sameLocation(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		// A value of -2 on either side fails the check.
		return sampleToAdd.lastGeneration != -2 && sampleToCompare.lastGeneration != -2 && sampleToCompare.lastGeneration == sampleToAdd.lastGeneration;
	}

	static boolean sameConnection(TrafficSample sampleToAdd, TrafficSample sampleToCompare) {
		return sampleToAdd.connected == sampleToCompare.connected;
	}
	
// --------------------------------------------------------------------------------------------

	void reset() {
		clear();
	}
	
	boolean sendSamples() {
		boolean packetSent = false;
		// Runs shorter than three samples are dropped without a report.
		if (samples.size() >= 3) {
			// The copy lets clear() empty samples while the reporter thread reads its own list.
			List<TrafficSample> samplesAsList = new ArrayList<TrafficSample>(samples);
			samplesAsList.get(samplesAsList.size()-1).cells = counter.buildUidStats(); 
			BackgroundTrafficReporter reporter = new BackgroundTrafficReporter(samplesAsList, tag, 
						EventLogger.getEnvironment(EnvironmentType.POST), counter);
			Thread t = new Thread(reporter);
			t.start();
			packetSent = true;
		}
		// Cleared in both cases, which also resets direction for the next run.
		clear();
		return packetSent;
	}
	
	void clear() {
		samples.clear();
		direction = Direction.UNKNOWN;
	}


}
