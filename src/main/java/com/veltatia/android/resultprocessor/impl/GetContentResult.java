/*
 * Acknowledges a content reply with Status success at once. When the reply holds exactly one
 * policy, it is appended to the stored policies, the list is saved, and software policies are
 * enforced.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

import java.util.List;

public class GetContentResult implements IWebServiceResult {

	@SuppressWarnings("unchecked")
	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		if ((obj instanceof List<?>) && (callback != null)) {

			IContext context = new PhoneContext();
			Property prop;
			prop = new Property("Status", "success");
			context.update(prop);
			// The callback fires before the policy is stored, so listeners see success even if the
			// update later throws.
			callback.process(context);
			
			List<IPolicy> policies = (List<IPolicy>) obj;
			// Lists of zero or several policies are acknowledged but not stored.
			if(policies != null && policies.size() == 1){
				List<IPolicy> currentPolicies = APIFactory.getPolicyApi().getAllPolicies();
				if(currentPolicies == null){
					currentPolicies = policies;
				} else{
					currentPolicies.add(policies.get(0));
				}
				APIFactory.getPolicyApi().updatePolicy(currentPolicies);
				APIFactory.getPolicyEnforcement().enforceSoftwarePolicies();
			}
		}
	}

}
