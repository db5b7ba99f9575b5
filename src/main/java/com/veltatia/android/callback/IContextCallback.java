package com.veltatia.android.callback;

public interface IContextCallback {
	public void processComplete(String logContextString);
}
