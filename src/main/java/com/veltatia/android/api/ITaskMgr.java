/*
 * Accepts a task for later execution. AbstractTaskMgr queues it for its worker thread.
 */
package com.veltatia.android.api;

public interface ITaskMgr {
	void addTask(ITask task);
}
