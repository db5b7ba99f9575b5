/*
 * A task for a server action: the ITask action code it was made with (reboot, invoke an app,
 * sync again) plus the parameters ActionAPI sets, which the task manager's executor for that code
 * reads back from getParams.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.api.ITask;

import java.util.HashMap;
import java.util.Map;

public class ActionTask implements ITask {
	private int action;
	private Map<String, Object> params = new HashMap<String, Object>();

	public ActionTask(int type) {
		action = type;
	}

	@Override
	public int getAction() {
		return action;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public void setParameter(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		return "ActionTask[action=" + action + ", params=" + params + "]";
	}
}
