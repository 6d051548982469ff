/*
 * Keeps the current and previous Wi-Fi scan as BSSID-to-level maps and measures how much the set
 * of access points and their strengths changed between them. Each update copies the current map
 * into previous and rebuilds current from the new results. Levels are absolute RSSI values clamped
 * to 40..150, and a BSSID missing from one scan counts as level 150. The divergence feeds both a
 * 0..100 score and a short hex fingerprint string.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiFingerprint {

	/**
	 * Converts natural logarithms to base 2 in the divergence sum.
	 */
	private final double logOfTwo = Math.log(2.0);

	/**
	 * Lower clamp for levels and the numerator of each access point's weight, so the strongest
	 * level 40 weighs 1.0.
	 */
	private final int minLevel = 40;

	private final int maxLevel = 150;

	private HashMap<String, AccessPoint> previousAps = null;

	private HashMap<String, AccessPoint> currentAps = null;

	private long apCount = 0;

	/**
	 * Because currentAps starts as an empty map, the first scan is compared with an empty previous
	 * map and every access point counts as newly appeared; null results leave previousAps null and
	 * the divergence 0.
	 */
	public WifiFingerprint(List<ScanResult> results) {
		currentAps = new HashMap<>();
		updateScan(results);
	}

	/**
	 * Null results leave both maps and apCount unchanged. A BSSID repeated in one scan keeps its
	 * last level.
	 */
	private void updateScan(List<ScanResult> results) {
		if (results == null)
			return;

		previousAps = null;
		previousAps = copyMap(currentAps);

		currentAps = null;
		currentAps = new HashMap<>();

		for (ScanResult s : results)
			currentAps.put(s.BSSID, new AccessPoint(s.BSSID, Math.abs(s.level)));

		apCount = currentAps.size();
	}

	public void update(List<ScanResult> results) {
		updateScan(results);
	}

	private HashMap<String, AccessPoint> copyMap(HashMap<String, AccessPoint> wifiHashMap) {
		if (wifiHashMap == null)
			return null;

		HashMap<String, AccessPoint> map = new HashMap<>();

		for (String key : wifiHashMap.keySet())
			map.put(key, new AccessPoint(key, wifiHashMap.get(key).getLevel()));

		return map;
	}

	// Divergence between the previous and the current scan over all seen BSSIDs, scaled by 2000
	private long computeDivergence() {
		if (currentAps == null)
			return 0L;

		if (previousAps == null)
			return 0L;

		// When both scans are empty the union is empty, 0/0 gives NaN, and Math.round returns 0.
		Set<String> s = union(previousAps.keySet(), currentAps.keySet());

		HashMap<String, AccessPoint> m1 = new HashMap<>(s.size());
		HashMap<String, AccessPoint> m2 = new HashMap<>(s.size());

		for (String sid : s) {
			if (currentAps.keySet().contains(sid))
				m1.put(sid, new AccessPoint(sid, currentAps.get(sid).getLevel()));
			else
				m1.put(sid, new AccessPoint(sid));

			if (previousAps.keySet().contains(sid))
				m2.put(sid, new AccessPoint(sid, previousAps.get(sid).getLevel()));
			else
				m2.put(sid, new AccessPoint(sid));
		}

		int count = m1.size();

		if (count != m2.size())
			return 0L;

		double score = 0.0;

		for (String sid : m1.keySet()) {
			// Worked case: level 40 now and absent before gives dp 1.0, dq 40/150 ≈ 0.267 and mean
			// r ≈ 0.633, adding about 0.659 - 0.333 = 0.326; as the only BSSID this returns about
			// 653. Equal levels in both scans add 0.
			double dp = (double) minLevel / (double) m1.get(sid).getLevel();
			double dq = (double) minLevel / (double) m2.get(sid).getLevel();
			double r = (dp + dq) / 2.0;
			score += dp * (Math.log(dp / r) / logOfTwo) + dq * (Math.log(dq / r) / logOfTwo);
		}

		double result = score / (double) count;
		return Math.round(result * 2000.0);
	}

	private Set<String> union(Set<String> setA, Set<String> setB) {
		Set<String> tmp = new HashSet<>();

		for (String x : setA)
			tmp.add(x);

		for (String x : setB)
			if (!tmp.contains(x))
				tmp.add(x);

		return tmp;
	}

	// Maps the divergence linearly onto a 0..100 range
	public long getScore() {
		double raw = computeDivergence() / 2000.0;
		double target = (raw - 0.01) / 0.03;

		if (target < 0.0)
			return 0L;

		if (target > 1.0)
			return 100L;

		return Math.round(target * 100.0);
	}

	/**
	 * Formats "|" + AP count in hex + "|" + divergence in hex capped at 255, so 12 access points
	 * with divergence 653 give "|c|ff".
	 */
	public String getFingerprint() {
		String apHex = Long.toHexString(apCount);
		long divergence = computeDivergence();

		if (divergence > 255L)
			divergence = 255L;

		String divHex = Long.toHexString(divergence);

		return "|" + apHex + "|" + divHex;
	}

	private class AccessPoint {

		private final int maxLevel = 150;

		private String bssid;

		private int level;

		/**
		 * Level 150 stands for an access point absent from a scan, the weakest possible value.
		 */
		public AccessPoint(String Bssid) {
			bssid = Bssid;
			level = maxLevel;
		}

		public AccessPoint(String Bssid, int rxLevel) {
			bssid = Bssid;
			if (rxLevel < minLevel)
				level = minLevel;
			else if (rxLevel > maxLevel)
				level = maxLevel;
			else
				level = rxLevel;
		}

		public int getLevel() {
			return level;
		}

		@Override
		public String toString() {
			// Absent access points and those without a BSSID print as empty; others print as
			// bssid#level#.
			if ((bssid == null) || (level == maxLevel))
				return "";

			StringBuilder sb = new StringBuilder();
			sb.append(bssid);
			sb.append("#");
			sb.append(level);
			sb.append("#");
			return sb.toString();
		}
	}
}
