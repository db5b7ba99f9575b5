/*
 * Converts a Boolean remote-connect reply into a Status of success or error on a new phone context
 * for the callback.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class RemoteConnectResult implements IWebServiceResult{

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		// Null or non-Boolean replies and a missing callback end the method silently.
		if ((obj instanceof Boolean) && (callback != null)) {

			IContext context = new PhoneContext();
			boolean result = (Boolean) obj;
			Property prop;
			if (result) {
				prop = new Property("Status", "success");
			} else {
				prop = new Property("Status", "error");
			}
			context.update(prop);
			callback.process(context);
		} 
		
	}

}
