package com.veltatia.android.callback;

public interface IRestartAutoEnrollCallback {

	/**
	 * Restarts the auto-enrollment process
	 */
	void restartAutoEnrollment();

	/**
	 * Restarts the broadcast enrollment process
	 */
	void restartBroadcastEnrollment();
}
