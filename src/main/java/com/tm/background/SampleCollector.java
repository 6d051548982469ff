package com.tm.background;

import com.tm.monitoring.EventLogger;
import com.tm.monitoring.EventLogger.EnvironmentType;

import java.util.ArrayList;
import java.util.List;

public class SampleCollector {

	enum Direction {
		UNKNOWN, DOWNLOAD, UPLOAD
	}

	Direction direction;
	ArrayList<CellState> samples;
	private String tag;
	private BackgroundTrafficStats counter = new BackgroundTrafficStats();
	
	SampleCollector(String tag) {
		this.tag = tag;
		this.direction = Direction.UNKNOWN;
		samples = new ArrayList<CellState>();
	}
	
	void resetCounter() {
		counter.refreshSamples();
	}

	public void addSample(CellState sampleToAdd) {
		if (samples.isEmpty()) {
			samples.add(sampleToAdd);
		} else {
			CellState sampleToCompare = samples.get(samples.size() - 1);
			if (direction == Direction.UNKNOWN) {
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

	static Direction directionOf(CellState sampleToAdd, CellState sampleToCompare) {
		return ((sampleToAdd.lastSeen - sampleToCompare.lastSeen) > (sampleToAdd.firstSeen - sampleToCompare.firstSeen)) ? Direction.DOWNLOAD
				: Direction.UPLOAD;
	}

	static boolean sameDirection(CellState sampleToAdd, CellState sampleToCompare, Direction currentDirection) {
		return (directionOf(sampleToAdd, sampleToCompare) == currentDirection);
	}

	static boolean isHighRate(CellState sampleToAdd, CellState sampleToCompare) {
		final long deltaDown = sampleToAdd.lastSeen - sampleToCompare.lastSeen;
		final long deltaUp = sampleToAdd.firstSeen - sampleToCompare.firstSeen;
		final long deltaDuration = sampleToAdd.lastUpdate - sampleToCompare.lastUpdate;
		return (deltaDuration != 0) && (deltaDuration <= 2500) && ((deltaDown / deltaDuration > 1) || (deltaUp / deltaDuration > 1)); // bytes per ms
	}

	static boolean sameApp(CellState sampleToAdd, CellState sampleToCompare) {
		return sampleToAdd.currentCell != null && sampleToCompare.currentCell != null && sampleToCompare.currentCell.equals(sampleToAdd.currentCell);
	}
	
	static boolean sameNetwork(CellState sampleToAdd, CellState sampleToCompare) {
		return sampleToAdd.name != null && sampleToCompare.name != null && sampleToCompare.name.equals(sampleToAdd.name);
	}

	static boolean sameState(CellState sampleToAdd, CellState sampleToCompare) {
		return sampleToAdd.roaming == sampleToCompare.roaming;
	}

	static boolean sameLocation(CellState sampleToAdd, CellState sampleToCompare) {
		return sampleToAdd.lastGeneration != -2 && sampleToCompare.lastGeneration != -2 && sampleToCompare.lastGeneration == sampleToAdd.lastGeneration;
	}

	static boolean sameConnection(CellState sampleToAdd, CellState sampleToCompare) {
		return sampleToAdd.connected == sampleToCompare.connected;
	}
	
// --------------------------------------------------------------------------------------------

	void reset() {
		clear();
	}
	
	boolean sendSamples() {
		boolean packetSent = false;
		if (samples.size() >= 3) {
			List<CellState> samplesAsList = new ArrayList<CellState>(samples);
			samplesAsList.get(samplesAsList.size()-1).cells = counter.buildUidStats(); 
			BackgroundTrafficReporter reporter = new BackgroundTrafficReporter(samplesAsList, tag, 
						EventLogger.getEnvironment(EnvironmentType.POST), counter);
			Thread t = new Thread(reporter);
			t.start();
			packetSent = true;
		}
		clear();
		return packetSent;
	}
	
	void clear() {
		samples.clear();
		direction = Direction.UNKNOWN;
	}


}
