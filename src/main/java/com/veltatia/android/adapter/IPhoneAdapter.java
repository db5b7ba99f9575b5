/*
 * Contract for a device data source that is also a Runnable. It returns an IContext from
 * queryContext, offers the last one through getLastContext, and passes data to a registered
 * callback.
 */
package com.veltatia.android.adapter;

import android.content.Context;

import com.veltatia.android.callback.IContextCallback;

/**
 * Provides a generic interface for method calls to underlying phone objects.
 */
public interface IPhoneAdapter extends Runnable
{
	IContext queryContext(Context context);
	IContext getLastContext();
	void registerCallback(IContextCallback callback);
	/*
	 * Does this need to be a map type container
	 * so we don't depend on implementation details
	 */
	void invokeCallback(IContext contextData);
	boolean deleteContext(String contextName);
	boolean updateContext(String contextName, String version);
}
