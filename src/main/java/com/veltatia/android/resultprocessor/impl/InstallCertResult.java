/*
 * Puts the install-certificate reply's description, with its error code when present, as the only
 * message on the installcert queue, and reports Status error to the callback.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.IMessageQueue;
import com.veltatia.android.api.MessageQueueFactory;
import com.veltatia.android.beans.InstallCertResponse;
import com.veltatia.android.beans.MessageBean;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class InstallCertResult implements IWebServiceResult {

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		if ((obj instanceof InstallCertResponse) && (callback != null)) {

			IContext context = new PhoneContext();
			InstallCertResponse r = (InstallCertResponse) obj;
			String description = r.getDescription();

			IMessageQueue msg = MessageQueueFactory.getQueue("installcert");
			// Clearing first leaves only this reply's message in the queue.
			msg.clear();

			msg.push(r.getError() != null ? new MessageBean(description, r.getError()) : new MessageBean(description));

			// Status is error for every reply, whatever its error field holds.
			Property prop = new Property("Status", "error");
			context.update(prop);
			callback.process(context);
		}

	}
}
