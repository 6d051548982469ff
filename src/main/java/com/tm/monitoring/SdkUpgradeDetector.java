/*
 * Classifies how the current SDK version relates to stored ones, using two stored codes. The last
 * app version code from AppPrefs decides new installs and updates; the last corelib code decides
 * downgrades. NetPerformMonitor.setup calls detectChange and then storeVersionCode.
 * applyVersionChange records the code on a new install and notifies version listeners on an
 * update.
 */
package com.tm.monitoring;

import com.tm.prefs.AppPrefs;

/**
 * Detects whether the SDK version has changed
 *
 */
public class SdkUpgradeDetector
{

	public SdkUpgradeDetector()
	{
		// NOP- all functions are static
	}

	public enum SdkChangeType
	{
		NEW_INSTALLED, UPDATED, DOWNGRADED, NO_CHANGE
	}

	public static SdkChangeType detectChange()
	{
		// The checks run in this order, so a stored code of 0 reports NEW_INSTALLED even if the
		// corelib codes show a downgrade.
		if (isNewInstall())
		{
			return SdkChangeType.NEW_INSTALLED;
		}

		if (isDowngrade())
		{
			return SdkChangeType.DOWNGRADED;
		}

		if (isUpdate())
		{
			return SdkChangeType.UPDATED;
		}

		return SdkChangeType.NO_CHANGE;
	}

	public static void applyVersionChange()
	{
		final int oldVersionCode = NetPerformMonitor.getStoredVersionCode();
		final int newVersionCode = NetPerformMonitor.getConfig().getVersionCode();

		final SdkChangeType changeType = detectChange();
		switch (changeType)
		{
			case NEW_INSTALLED:
				AppPrefs.setLastVersionCode(newVersionCode);
				break;
			case UPDATED:
				NetPerformMonitor.getEventDispatcher().notifyVersionChange(oldVersionCode, newVersionCode);
				break;
			default:
				break;
		}
	}

	private static boolean isDowngrade()
	{

		// Both codes must lie in 100..100000 for a downgrade to count. A last code of 20500 with a
		// current code of 20400 is a downgrade, while a stored 0 or 50 never is.
		final int lastCorelibVersionCode = AppPrefs.getLastCorelibVersionCode();
		final int currentVersionCode = NetPerformMonitor.getConfig().getVersionCode();

		// Prevent from some invalid values
		return (lastCorelibVersionCode >= 100 && currentVersionCode >= 100 && lastCorelibVersionCode <= 100000
			&& currentVersionCode <= 100000) && (currentVersionCode < lastCorelibVersionCode);
	}

	/**
	 * Describes the versions of the components of this SDK as text.
	 *
	 * @return The SDK version description.
	 */
	static String describeVersions()
	{
		final int lastCorelibVersionCode = AppPrefs.getLastCorelibVersionCode();
		final String lastCorelibVersion = AppPrefs.getLastCorelibVersion();
		final int corlibVersionCode = NetPerformMonitor.getConfig().getVersionCode();

		return "previous SDK: v" + lastCorelibVersion + " (vc=" +
				lastCorelibVersionCode + "), new SDK: v" +
				NetPerformMonitor.getConfig().getVersion() + " (vc=" + corlibVersionCode + ")";
	}

	static void storeVersionCode()
	{
		final int lastCorelibVersionCode = AppPrefs.getLastCorelibVersionCode();
		final int currentVersionCode = NetPerformMonitor.getConfig().getVersionCode();

		if (lastCorelibVersionCode != currentVersionCode)
		{
			AppPrefs.saveCorelibVersion(currentVersionCode, NetPerformMonitor.getConfig().getVersion());
		}
	}

	private static boolean isUpdate()
	{
		final int oldVersionCode = NetPerformMonitor.getStoredVersionCode();
		final int newVersionCode = NetPerformMonitor.getConfig().getVersionCode();
		// Example: a stored 57 with a current 58 is an update. A stored 0 is not, and a current
		// code of 0 or less never is.
		return oldVersionCode != 0 && oldVersionCode != newVersionCode && newVersionCode > 0;
	}

	private static boolean isNewInstall()
	{
		return NetPerformMonitor.getStoredVersionCode() == 0;
	}
}
