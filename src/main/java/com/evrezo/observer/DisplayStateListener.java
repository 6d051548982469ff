/*
 * Callback pair for screen on and off, each given a display-state snapshot.
 */
package com.evrezo.observer;

public interface DisplayStateListener
{
	void onDisplayOn(DisplayStateReceiver.DisplayState state);

	void onDisplayOff(DisplayStateReceiver.DisplayState state);
}
