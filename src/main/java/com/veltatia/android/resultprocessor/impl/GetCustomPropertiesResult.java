/*
 * Saves the custom properties from a reply whose error code is 0 and reports Status success.
 * Otherwise it logs the reply's description and reports error.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.beans.GetCustomPropertiesResponse;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.customproperties.CustomPropertiesHandler;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

public class GetCustomPropertiesResult implements IWebServiceResult {

	private static Logger logger = Logger
			.getLogger(GetCustomPropertiesResult.class);

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		// The instanceof test already rejects null; other types or a null callback are ignored
		// without notification.
		if ((obj != null) && (obj instanceof GetCustomPropertiesResponse)
				&& (callback != null)) {
			IContext context = new PhoneContext();
			GetCustomPropertiesResponse response = (GetCustomPropertiesResponse) obj;
			Property prop;
			// Only error code 0 counts as success; any other value takes the error path.
			if (response.getError() == 0) {
				logger.info("Get custom properties success.");
				// A failure while saving is only logged, so the callback still sees success in
				// that case.
				try {
					CustomPropertiesHandler.getInstance().saveCustomProperties(
							response.getCustomProperties());
				} catch (Exception e) {
					logger.error(String.format("Save custom properties fail,%s.", e.getMessage()));
				}
				prop = new Property("Status", "success");
			} else {
				logger.info(String.format("Get custom properties fail,%s.", response.getDescription()));
				prop = new Property("Status", "error");
			}
			context.update(prop);
			callback.process(context);
		}
	}
}
