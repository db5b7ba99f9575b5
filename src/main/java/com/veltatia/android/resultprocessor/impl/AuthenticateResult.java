/*
 * Turns a Boolean authentication reply into a Status property of success or error on a new phone
 * context and passes it to the callback.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class AuthenticateResult implements IWebServiceResult {

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		// Anything but a Boolean, null included, or a missing callback is ignored with no
		// notification.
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
