package com.veltatia.android.callback;

public interface ICallback {
	public void process();
}
