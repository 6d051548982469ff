package com.tm.limit;

/**
 * Receives limit state changes for a BaseLimit.
 */
public interface LimitObserver {
	/**
	 * Called when a limit has been reached
	 * @param limit The reached limit
	 */
	void onLimitReached(BaseLimit limit);
	/**
	 * Called when a warning for a limit has been reached
	 * @param limit The limit whose warning threshold was reached
	 */
	void onLimitReset(BaseLimit limit);
}
