/*
 * Keeps an on/off flag for each network class (2G, 3G, 4G, unknown) and learns it from how long
 * the signal sat at each level. onLevelChanged is the only method that feeds data. Each call
 * credits the previous level with the seconds since the call before it, in a histogram for the
 * class that was current at that earlier call, and then ticks that class's counter. Every few
 * samples the histogram quality may rewrite the class's flag and persist all flags under
 * settingsKey. Quality 1 or 5 freezes that class's counter for good, and isEnabled reads the
 * flags.
 */
package com.tm.physicalchannel;

import com.tm.location.NetworkUtils;
import com.tm.location.SystemInfo;
import com.tm.network.NetworkTypes;
import com.tm.prefs.AppPrefs;

import java.util.HashMap;

public class NetworkClassGate {
	
	/**
	 * Level and elapsed-realtime stamp of the previous onLevelChanged call; both stay null until
	 * the first call, which only records them.
	 */
	private Integer lastLevel = null;
	private Long lastTime = null;
	/**
	 * Class ordinal in effect when lastLevel was recorded; a sample's histogram and counter are
	 * chosen by this, not by the class at the time of the current call.
	 */
	private int networkType = NetworkUtils.getCurrentNetworkType().getTypeClass().ordinal();
	
	private HashMap<Integer,SignalHistogram> histograms = null;
	private HashMap<Integer,Boolean> enabledByType = null;
	/**
	 * Samples per class since the last evaluation, where 10 means frozen; only the four seeded
	 * ordinals have entries, so other classes are never counted.
	 */
	private HashMap<Integer,Long> counters = null;
	private String settingsKey;

	public NetworkClassGate(boolean initState, String settingsKey) {

		this.settingsKey = settingsKey;
		this.enabledByType = new HashMap<>(4);
		this.enabledByType.put(NetworkTypes.NetworkClass.CLASS_2G.ordinal(), initState);
		this.enabledByType.put(NetworkTypes.NetworkClass.CLASS_3G.ordinal(), initState);
		this.enabledByType.put(NetworkTypes.NetworkClass.CLASS_4G.ordinal(), initState);
		this.enabledByType.put(NetworkTypes.NetworkClass.UNKNOWN.ordinal(), initState);
		// Runs after the defaults are put, so a saved flag overrides initState, and only for the
		// four ordinals already in the map.
		loadState();
		
		this.histograms = new HashMap<>(4);
		this.counters = new HashMap<>(4);
		this.counters.put(NetworkTypes.NetworkClass.CLASS_2G.ordinal(), 0l);
		this.counters.put(NetworkTypes.NetworkClass.CLASS_3G.ordinal(), 0l);
		this.counters.put(NetworkTypes.NetworkClass.CLASS_4G.ordinal(), 0l);
		this.counters.put(NetworkTypes.NetworkClass.UNKNOWN.ordinal(), 0l);

	}
	
	private void loadState() {
		
		String s = AppPrefs.getSignalLevelSourceRatValidity(this.settingsKey);
		if (s == null) {
			return;
		}
		
		// Stored form is "ordinal,flag#ordinal,flag#" as written by saveState; split drops the
		// trailing empty element after the last '#'.
		String[] elements = s.split("#");
		if (elements == null) {
			return;
		}
		
		for (String e : elements) {
			
			if (e != null) {
				
				String[] fields = e.split(",");
				if (fields != null) {
					
					if (fields.length == 2) {
						// A non-numeric ordinal makes Integer.valueOf throw NumberFormatException,
						// which escapes loadState and the constructor.
						int rat = Integer.valueOf(fields[0]);
						if (enabledByType.containsKey(rat)) {
							// Only "1" enables; any other flag text, such as "0", disables.
							enabledByType.put(rat, fields[1].equals("1") ? true : false);
						}
					}
										
				}
				
			}
			
		}
		
	}

	private void saveState() {

		if (enabledByType == null) {
			return;
		}

		// Writes every class, not just the one that changed, so the stored string mirrors the
		// whole map.
		StringBuilder s = new StringBuilder();
		for (int k : enabledByType.keySet()) {
			String v = enabledByType.get(k) ? "1" : "0";
			s.append(k);
			s.append(",");
			s.append(v);
			s.append("#");
		}

		AppPrefs.setSignalLevelSourceRatValidity(settingsKey, s.toString());

	}

	public boolean isEnabled (NetworkTypes.NetworkClass nc) {
		// Ordinals outside the four seeded classes report disabled instead of unboxing a null
		// Boolean.
		if (enabledByType.containsKey(nc.ordinal()) == false) {
			return false;
		}
		return enabledByType.get(nc.ordinal());
	}
	
	public void onLevelChanged (int level) {
		
		if ((lastLevel == null) || (lastTime == null)) {
			
			setLastLevel(level);
			return;
			
		}
		
		// Seconds since the previous call, rounded, so 2,600 ms gives 3. Gaps that round below 1 s
		// (under 500 ms) or above 300 s are not sampled; the call only re-bases lastLevel and
		// lastTime.
		int delta = (int) Math.round((SystemInfo.elapsedRealtime()-lastTime)/1000.);
		if ((delta < 1) || (delta > 300)) {
			
			setLastLevel(level);
			return;
			
		}
		
		SignalHistogram h;
		if (histograms.containsKey(networkType)) {
			h = histograms.get(networkType);
		} else {
			h = new SignalHistogram();
		}
		// The previous level, not the new one, is credited with the elapsed seconds, because it is
		// the level that held during that gap.
		h.addSample(lastLevel, delta, SystemInfo.getCurrentTime());
		histograms.put(networkType, h);
		
		// Must run before setLastLevel, which moves networkType to the current class; the counter
		// and any quality check belong to the class the sample was filed under.
		advanceCounter();
		setLastLevel(level);
	}
	
	private void setLastLevel (int level) {
		lastLevel = level;
		lastTime = SystemInfo.elapsedRealtime();
		networkType = NetworkUtils.getCurrentNetworkType().getTypeClass().ordinal();
	}
	
	/**
	 * From 0, a class reaches 9 after nine samples, and on the tenth shouldDisable decides. True
	 * stores 10, and the early return then freezes the class; false restarts the count at 1, so
	 * later checks come every nine samples.
	 */
	private void advanceCounter () {
		
		Long counter = getCounter();
		
		if (counter == null) {
			return;
		}
		
		if (counter >= 10) {
			return;
		}
		
		if (counter + 1 >= 10) {
			
			if (shouldDisable()) {
				// the counter is now frozen
			}
			else {
				counter = 0l; // reset counter
			}
			
		}
		
		setCounter(++counter);
		
	}
	
	/**
	 * Quality 1 stores enabled, while 5 and anything below 2 except 1 store disabled, each
	 * persisted with saveState; 2 to 4 and above 5 leave the flag alone. Returns true only for 1
	 * or 5, which freezes the counter, and false when the class has no histogram yet.
	 */
	private boolean shouldDisable () {
		boolean shouldDisable = false;
		if (histograms.containsKey(networkType)) {
			
			int quality = histograms.get(networkType).getQuality();
			
			boolean disable = (quality == 1) || (quality == 5);
			
			if ((quality >= 2) && (quality != 5)) {
				// leave the state unchanged
			}
			else {
				// store the state for qualities below 2 or equal to 5
				enabledByType.put(networkType, quality == 1 ? true : false);
				saveState();
			}
			
			shouldDisable = disable;
			
		}
		return shouldDisable;
	}
	
	private Long getCounter () {
		if (counters.containsKey(networkType)) {
			return counters.get(networkType);
		}
		return null;
	}
	
	/**
	 * Ignores classes without a seeded counter, matching getCounter returning null for them.
	 */
	private void setCounter (long counter) {
		if (counters.containsKey(networkType)) {
			counters.put(networkType, counter);
		}		
	}

}
