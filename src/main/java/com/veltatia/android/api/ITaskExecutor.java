/*
 * Runs one task. Anything it throws is caught and logged by AbstractTaskMgr's worker loop.
 */
package com.veltatia.android.api;

public interface ITaskExecutor {
	void executeTask(ITask task) throws Exception;
}
