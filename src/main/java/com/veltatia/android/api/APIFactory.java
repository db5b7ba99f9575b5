/*
 * Hides the base factory's null task manager and returns the shared DatalogicTaskMgr instance
 * instead.
 */
package com.veltatia.android.api;

import com.veltatia.android.datalogic.DatalogicTaskMgr;

public class APIFactory extends AbstractAPIFactory {
	public static ITaskMgr getTaskMgr() {
		return DatalogicTaskMgr.getInstance();
	}
}
