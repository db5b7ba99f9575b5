/*
 * Interprets a registration reply. A description equal to success., ignoring case, stores the UUID
 * and any useANS value and reports success. Anything else reports error, and error code -6 also
 * goes to the license-not-found callback. Any other input posts a connection timeout message.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.R;
import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IMessageQueue;
import com.veltatia.android.api.MessageQueueFactory;
import com.veltatia.android.beans.MessageBean;
import com.veltatia.android.beans.RegistrationResponse;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class RegistrationResult implements IWebServiceResult {

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		if (obj instanceof RegistrationResponse) {
			if (callback != null) {

				IContext context = new PhoneContext();
				RegistrationResponse registrationResponse = (RegistrationResponse) obj;
				// The reply's message is queued first and cleared again on success, so the
				// registration queue holds a message only after a failed attempt.
				IMessageQueue msg = MessageQueueFactory.getQueue("registration");
				msg.clear();

				msg.push(registrationResponse.error != null ? new MessageBean(registrationResponse.description,
						registrationResponse.error)
						: new MessageBean(registrationResponse.description));

				Property prop;
				if (registrationResponse.description != null) {
					if (registrationResponse.description.equalsIgnoreCase("success.")) {
						msg.clear();
						prop = new Property("Status", "success");
						APIFactory.getPropertyStoreApi().setItem("UUID", registrationResponse.uuid);
						// A null or empty useANS leaves any stored value untouched.
						if (registrationResponse.useANS != null && !registrationResponse.useANS.isEmpty()) {
							APIFactory.getPropertyStoreApi().setItem("Regisration.UseANS",
									registrationResponse.useANS);
						}
					} else {
						prop = new Property("Status", "error");
						// For -6 the same context gets statusLicense and, below, Status error. The
						// callback is then called twice: first processLicenseNotFound, then
						// process.
						if (registrationResponse.error != null && registrationResponse.error == -6) {
							// License not found: flag it on the context before notifying.
							Property noLicenseProp = new Property("statusLicense", "noLicense");
							context.update(noLicenseProp);
							callback.processLicenseNotFound(context);
						}
					}
				} else {
					prop = new Property("Status", "error");
				}
				context.update(prop);
				callback.process(context);
			}
		} else {
			// This path also covers null and runs even without a callback. It writes to the
			// registration queue without clearing it first.
			IMessageQueue msg = MessageQueueFactory.getQueue("registration");
			msg.push(new MessageBean(APIFactory.getApplicationContext().getString(R.string.connection_timeout)));
		}
	}
}
