/*
 * Contract for reading and toggling personalization status: mode type and state, load and send
 * progress and consent, plus refresh, reset, a state dump and supported keys.
 */
package com.tm.config2;

import java.util.List;

public interface PersonalizationStatus
{
	boolean isEnabled();
	boolean setEnabled(boolean enable);

	boolean isUserOnly();
	boolean isGroup();

	boolean isOff();
	boolean isDisabledRemotely();
	boolean isOn();
	boolean isUpdated();
	boolean isPersisted();

	boolean isLoaded();
	boolean isPendingUpdate();

	boolean isRegenerating();
	boolean isSending();

	boolean isAllowed();
	boolean isConsentGiven();

	void refresh();
	void reset();
	void appendState(StringBuilder sb);
	List<String> getSupportedKeys();
}
