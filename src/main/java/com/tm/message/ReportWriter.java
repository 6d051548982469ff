package com.tm.message;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.os.Build;
import android.util.Base64;

import com.lanberio.runtime.RuntimeHub;
import com.tm.config.CoreConfig;
import com.tm.events.apps.NotificationUsageReporter;
import com.tm.events.screen.ScreenUsageReporter;
import com.tm.json.JsonBuilder;
import com.tm.location.SystemInfo;
import com.tm.prefs.AppPrefs;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes the parts of a report that do not belong to a single collector: the message headers,
 * time stamps, escaped values, the app usage and the periodic device report. Values are written
 * in the report's "tag{value}" notation (see {@link JsonBuilder}).
 */
public class ReportWriter {

	/**
	 * Header put in front of every message body: the time of the transmission attempt and the
	 * SDK and device it comes from.
	 *
	 * @param withTimeZone true to write the time zone offset with the time stamp
	 * @param date         time of the transmission attempt
	 * @return the header
	 */
	public static String createHeader(boolean withTimeZone, Date date) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("hd{");
		sb.append("v{1}");
		sb.append(formatTimestamp(withTimeZone, date));
		sb.append(new JsonBuilder()
				.putString("sdk", CoreConfig.getBuildId())
				.putString("os", Build.VERSION.RELEASE)
				.putInt("api", Build.VERSION.SDK_INT)
				.putString("mf", Build.MANUFACTURER)
				.putString("md", Build.MODEL)
				.toString());
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Header put in front of a message that was queued and is transmitted later.
	 *
	 * @param withTimeZone true to write the time zone offset with the time stamp
	 * @param date         time of the delayed transmission attempt
	 * @return the header
	 */
	public static String createDelayedHeader(boolean withTimeZone, Date date) {
		return "dhd{" + formatTimestamp(withTimeZone, date) + "}";
	}

	/**
	 * @param withTimeZone true to append the time zone offset ("#" and its hex value)
	 * @param date         the time
	 * @return "dt{hex time stamp[#hex offset]}"
	 */
	public static String formatTimestamp(boolean withTimeZone, Date date) {
		long ts = date != null ? date.getTime() : 0L;
		StringBuilder sb = new StringBuilder(32);
		sb.append("dt{");
		sb.append(Long.toHexString(ts));
		if (withTimeZone) {
			sb.append("#");
			sb.append(Integer.toHexString(TimeZone.getDefault().getOffset(ts)));
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Escapes a value written between braces the way {@link com.tm.json.JsonStringer} does:
	 * braces become markers, control characters \\u escapes.
	 *
	 * @param value the value, may be null
	 * @return the escaped value, "" for null
	 */
	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '{') {
				sb.append("#$b1$#");
			} else if (c == '}') {
				sb.append("#$b2$#");
			} else if (c <= 31) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @param value a value to write into a binary record, may be null
	 * @return the value, "" for null
	 */
	public static String sanitize(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Encodes a package or application name as Base64 of its UTF-8 bytes, as the package keys of
	 * the report do.
	 *
	 * @param name the name, may be null
	 * @return the encoded name
	 */
	public static String encodeName(String name) {
		if (name == null) {
			return "";
		}
		return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * Appends the app usage since the last report: the foreground time per package (from the
	 * platform's daily usage stats), the screen sessions and the notifications.
	 *
	 * @param sb           the report
	 * @param lastReportTs time of the last report, 0 if none; then the usage since the last
	 *                     foreground report is written
	 */
	public static void appendAppUsage(StringBuilder sb, long lastReportTs) {
		long endTs = SystemInfo.getCurrentTime();
		long startTs = lastReportTs > 0 ? lastReportTs : AppPrefs.getFacetimeLastTrigger();

		JsonBuilder apps = new JsonBuilder();
		if (startTs < endTs) {
			List<UsageStats> stats = RuntimeHub.getUsageStatsProvider()
					.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTs, endTs);
			for (UsageStats entry : stats) {
				if (entry.getTotalTimeInForeground() > 0) {
					apps.putJsonObject("app", new JsonBuilder()
							.putString("package", encodeName(entry.getPackageName()))
							.putLong("fg", entry.getTotalTimeInForeground())
							.putEncodedLong("lastTs", entry.getLastTimeUsed()));
				}
			}
		}
		sb.append(new JsonBuilder()
				.putJsonObject("AppForeground", new JsonBuilder()
						.putInt("version", 1)
						.putEncodedLong("startTs", startTs)
						.putEncodedLong("endTs", endTs)
						.putJsonObject("apps", apps))
				.toString());
		AppPrefs.setFacetimeLastTrigger(endTs);

		new ScreenUsageReporter().appendScreenUsage(sb);
		new NotificationUsageReporter().appendNotifications(sb);
	}

	/**
	 * Appends the report sent every few days: the storage of the device and the storage used by
	 * the app.
	 *
	 * @param sb the report
	 */
	public static void appendPeriodicReport(StringBuilder sb) {
		JsonBuilder storage = new JsonBuilder()
				.putInt("v", 1)
				.putString("dataAvail", SystemInfo.getDataAvailableBytes())
				.putString("dataFree", SystemInfo.getDataFreeBytes())
				.putString("dataTotal", SystemInfo.getDataTotalBytes())
				.putString("extAvail", SystemInfo.getExternalAvailableBytes())
				.putString("extFree", SystemInfo.getExternalFreeBytes())
				.putString("extTotal", SystemInfo.getExternalTotalBytes());
		SystemInfo.PackageSizes sizes = SystemInfo.getPackageStorageStats();
		if (sizes != null) {
			storage.putJsonObject("app", new JsonBuilder()
					.putLong("code", sizes.codeSize)
					.putLong("data", sizes.dataSize)
					.putLong("cache", sizes.cacheSize)
					.putLong("db", sizes.databaseSize));
		}
		sb.append(new JsonBuilder().putJsonObject("storage", storage).toString());
	}
}
