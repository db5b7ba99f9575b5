/*
 * A stub adapter with no device access: queryContext returns null, and updateContext and
 * deleteContext always report false.
 */
package com.veltatia.android.adapter.impl;

import android.content.Context;

import com.veltatia.android.adapter.IContext;

public class TestAdapter extends AbstractAdapter {

	public TestAdapter() {
		
	}

	@Override
	public IContext queryContext(Context androidContext) {
		return null;
	}

	@Override
	public boolean updateContext(String propertyName, String newValue) {
		return false;
	}

	@Override
	public boolean deleteContext(String propertyName) {
		return false;
	}

	/**
	 * This defers to the base class, whose invokeCallback has an empty body.
	 */
	@Override
	public void invokeCallback(IContext newContext) {
		super.invokeCallback(newContext);
	}

}
