/*
 * Contract for a task that can be run, checked, paused and cleared; run reports a boolean result.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

public interface TimerWorker {

	public boolean run();
	
	public boolean isRunning();
	
	public void pause();
	
	public void clear();
}
