package com.tm.location2;

import android.location.Location;

import com.tm.config.CoreConfig;
import com.tm.config2.FlagConfig;
import com.tm.location.LocationHelper;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the trace of the device's locations for the report, following the location criteria of the
 * configuration: fixes less accurate than the minimum accuracy are dropped, a fix is kept when the device
 * moved far enough since the last kept one or when enough time passed, and at most the configured number
 * of fixes is kept.
 */
public class LocationTracker {

	private final List<Location> locations = new ArrayList<>();

	/**
	 * @return true when no location source may be used
	 */
	public boolean isDisabled() {
		FlagConfig flags = NetPerformMonitor.getFlagConfig();
		return flags == null || (!flags.isLocationGps() && !flags.isLocationWlan() && !flags.isLocationCell());
	}

	public synchronized void onLocation(Location location) {
		CoreConfig config = NetPerformMonitor.getConfig();
		if (location == null || config == null || isDisabled()) {
			return;
		}
		if (!location.hasAccuracy() || location.getAccuracy() > config.getCritAccuracyMin()) {
			return;
		}
		if (config.isCritForce() || locations.isEmpty() || isSignificant(locations.get(locations.size() - 1), location, config)) {
			locations.add(location);
			while (locations.size() > config.getLocationsMax()) {
				locations.remove(0);
			}
		}
	}

	private static boolean isSignificant(Location last, Location location, CoreConfig config) {
		long elapsed = Math.abs(location.getTime() - last.getTime());
		if (elapsed >= config.getCritDistanceShort()) {
			return true;
		}
		if (elapsed >= config.getCritDuration() && last.distanceTo(location) >= config.getCritDistance()) {
			return true;
		}
		return last.hasAccuracy() && location.getAccuracy() * config.getCritAccuracy() <= last.getAccuracy();
	}

	/**
	 * Appends the kept locations as a report section.
	 *
	 * @param sb    the report
	 * @param clear true to start a new trace after appending
	 */
	public synchronized void appendTo(StringBuilder sb, boolean clear) {
		if (locations.isEmpty()) {
			return;
		}
		long now = SystemInfo.getCurrentTime();
		sb.append("loc{v{1}t{").append(DateUtil.describeTimestamp(now)).append("}");
		for (Location location : locations) {
			sb.append("e{")
					.append(Long.toHexString(Math.abs(now - location.getTime()) / 1000L)).append("|")
					.append(location.getLatitude()).append("|")
					.append(location.getLongitude()).append("|")
					.append(Math.round(location.getAccuracy())).append("|")
					.append(LocationHelper.providerCode(location))
					.append("}");
		}
		sb.append("}");
		if (clear) {
			locations.clear();
		}
	}
}
