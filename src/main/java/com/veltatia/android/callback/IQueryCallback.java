package com.veltatia.android.callback;

public interface IQueryCallback {
	public void queryComplete();
}
