/*
 * Reports Status success for any non-null reply. When the reply is a list, it is stored as the
 * full policy list; policies are enforced afterwards in every case.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.List;

public class PolicyResult implements IWebServiceResult {
	private static Logger mLogger = Logger.getLogger(PolicyResult.class);

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		if (obj != null && callback != null) {
			// Success is sent before storing, so it does not reflect whether the update or
			// enforcement works.
			updateProperty(callback);
			if (obj instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<IPolicy> policies = (List<IPolicy>) obj;
				APIFactory.getPolicyApi().updatePolicy(policies);
			}

			// Enforcement runs even when the reply is not a list and no policies were updated.
			APIFactory.getPolicyEnforcement().enforcePolicies();
		}
	}

	private void updateProperty(ITransportCallback callback) {
		IContext context = new PhoneContext();
		Property prop = new Property("Status", "success");
		context.update(prop);
		callback.process(context);
	}
}
