/*
 * Callbacks for doze mode and power save mode changes.
 */
package com.evrezo.observer;

import com.tm.monitoring.battery.BatteryStates;

public interface PowerStateListener
{
	void onDozeMode(BatteryStates.DozeMode mode);

	void onPowerSaveMode(BatteryStates.PowerSaveMode mode);
}
