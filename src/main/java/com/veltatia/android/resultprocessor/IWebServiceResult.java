/*
 * Contract that every handler implements to act on a web service's returned object.
 */
package com.veltatia.android.resultprocessor;

import com.veltatia.android.callback.ITransportCallback;

public interface IWebServiceResult {

	public void processResult(Object obj, ITransportCallback callback);
	
}
