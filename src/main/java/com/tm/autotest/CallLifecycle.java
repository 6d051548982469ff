package com.tm.autotest;

/**
 * Start, stop and end-call control of a call task.
 */
interface CallLifecycle {

	void start();

	/**
	 * In CallGenerator this only detaches from monitoring listeners; it does not end a call.
	 */
	void stop();

	void endCall();
}
