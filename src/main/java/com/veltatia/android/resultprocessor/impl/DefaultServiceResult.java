/*
 * Maps a Boolean service reply to a Status of success or error on a fresh phone context, which is
 * then handed to the callback.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class DefaultServiceResult implements IWebServiceResult {

	@Override
	public void processResult(Object obj, ITransportCallback callback) {

		// Non-Boolean replies, null included, and a null callback produce no callback at all.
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
