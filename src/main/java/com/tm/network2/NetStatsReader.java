/*
 * Static helpers that read byte counters from Linux kernel files. Per-interface totals come from
 * single-value sysfs files through readLongFromFile. Whole-device totals come from one pass over
 * /proc/net/dev, which adds each matching interface into a caller-supplied TrafficCounters. Errors
 * are reported and turned into 0 or unset values instead of being thrown.
 */
package com.tm.network2;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.consent.DataCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads network traffic statistics from /sys/class/net and /proc/net/dev.
 * Use getRxBytes(.) to query values and updateTrafficCounters(.) to fill the current counters.
 */
public abstract class NetStatsReader {


	/**
	 * Joins lines with the platform line separator and adds no trailing separator. A missing or
	 * unreadable file gives "". Both the FileReader and the BufferedReader are closed quietly.
	 */
	private static String readFileContents(File fl) {
		if (fl == null) return "";
		BufferedReader reader = null;
		FileReader fir = null;
		final StringBuilder sb = new StringBuilder();
		if (fl != null && fl.exists() && fl.canRead()) {
			try {
				boolean first = true;
				fir = new FileReader(fl);
				reader = new BufferedReader(fir);
				for (String data = reader.readLine(); data != null; data = reader.readLine()) {
					if (!first) sb.append(System.getProperty("line.separator"));
					else first = false;
					sb.append(data);
				}
			} catch (final Exception e) {
				NetPerformMonitor.reportError(e);
			} finally {
				DataCodec.closeQuietly(fir);
				DataCodec.closeQuietly(reader);
			}
		}
		return sb.toString();
	}

	// CLASS SPECIFIC METHODS

	public static long getRxBytes(final String ifName) {
			// For "wlan0" this reads /sys/class/net/wlan0/statistics/rx_bytes. It returns 0 when
			// the file is missing or cannot be parsed.
			return readRxBytes(ifName);
	}

	public static long getTxBytes(final String ifName) {
			return readTxBytes(ifName);
	}



	private static long readRxBytes(final String ifName) {
			final File ingr = new File("/sys/class/net/" + ifName + "/statistics/rx_bytes");
			return readLongFromFile(ingr);
	}


	private static long readTxBytes(final String ifName) {
			final File ogr = new File("/sys/class/net/" + ifName + "/statistics/tx_bytes");
			return readLongFromFile(ogr);
	}


	/**
	 * The whole file content must be one number. A file with several lines fails Long.parseLong,
	 * the error is reported, and 0 is returned.
	 */
	private static long readLongFromFile(final File fl) {
		long retVal = 0L;
		try {
			if (fl != null && fl.exists()) {
				final String cnt = NetStatsReader.readFileContents(fl);
				if (cnt != null && cnt.length() > 0)
					retVal = Long.parseLong(cnt);
			}
		} catch (final Exception e) {
			NetPerformMonitor.reportError(e);
		}
		return retVal;
	}


	// TRAFFIC COUNTERS

	public static void updateTrafficCounters(TrafficCounters tcmsg) {
		BufferedReader reader = null;
		try {
			// Resetting first means that when the file cannot be opened, every counter stays -1
			// and the getters report 0.
			tcmsg.reset();
			reader = new BufferedReader(new FileReader("/proc/net/dev"));
			for (int i = 0; true; i++) {
				final String line = reader.readLine();
				if (line == null) break;
				// The first two lines of /proc/net/dev are column headers.
				if (i >= 2) {
					final int fs = line.indexOf(":");	// end of interface name
					if (fs > 0) {
						final String ifname = line.substring(0, fs).trim();
						int ifType = -1;
						// Type 20 (mobile) covers interfaces starting with rmnet and pdp0. Type 10
						// (wifi) covers eth0 and names ending in wlan0. All other interfaces are
						// skipped.
						if (ifname.startsWith("rmnet")) {
							ifType = 20;
						} else if ((ifname.contentEquals("eth0")) || (ifname.endsWith("wlan0"))) {
							// endsWith("wlan0") also covers prefixed wlan interface names
							ifType = 10;
						} else if (ifname.contentEquals("pdp0")) {
							ifType = 20;
						}
						if (ifType >= 0) {
							// field 0: received bytes, field 8: sent bytes
							final String[] fields = line.substring(fs + 1).trim().split("\\s+", 10);
							if (fields.length >= 10) {
								long rxb = Long.parseLong(fields[0]);
								long txb = Long.parseLong(fields[8]);
								switch (ifType) {
									case 10:
										tcmsg.addWifi(rxb, txb);
										break;
									case 20:
										tcmsg.addMobile(rxb, txb);
										break;
									default:
										break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A number that fails to parse ends the whole loop. The counters keep whatever sums
			// were added before that line.
			NetPerformMonitor.reportError(e);
		} finally {
            DataCodec.closeQuietly(reader);
        }
	}


}
