/*
 * Reads the client behaviour policy, if one exists, into local values: blackout start and end,
 * location method, three secure flags, and query and connect periods. Each property is read only
 * when present; otherwise the value keeps its zero, null or false default. Numeric values go
 * through Long.valueOf, which throws NumberFormatException on non-numeric text.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

/**
 * Client Behavior Enforcement
 */
public class ClientBehaviorPolicyEnforcement {
	public void EnforcePolicy(Context context) {
		IPolicy clientBehaviorPolicy = APIFactory.getPolicyApi().getClientBehaviorPolicy();

		if (clientBehaviorPolicy != null) {
			/* Blackout */

			Property pStartTime = clientBehaviorPolicy.getProperty("policy.client.blackout.start");
			long startTime = 0;
			if(null != pStartTime) {
				startTime = Long.valueOf(pStartTime.getValue());
			}
			
			Property pEndTime = clientBehaviorPolicy.getProperty("policy.client.blackout.end");
			long endTime = 0;
			if(null != pEndTime) {
				endTime = Long.valueOf(pEndTime.getValue());
			}

			/* End of Blackout */
			
			/* Location Method */

			Property pLocationMethod = clientBehaviorPolicy.getProperty("policy.client.location.method");
			String locationMethod = null;
			if(null != pLocationMethod) {
				locationMethod = pLocationMethod.getValue();
			}
			
			/* End of Location Method */

			/* Secure */
			
			Property pSecureDirectory = clientBehaviorPolicy.getProperty("policy.client.secure.dir");
			boolean secureDirectory = false;
			if(null != pSecureDirectory) {
				// Boolean.valueOf yields true only for "true" in any letter case; any other text
				// gives false.
				secureDirectory = Boolean.valueOf(pSecureDirectory.getValue());
			}
			
			Property pSecureContacts = clientBehaviorPolicy.getProperty("policy.client.secure.contacts");
			boolean secureContacts = false;
			if(null != pSecureContacts) {
				secureContacts = Boolean.valueOf(pSecureContacts.getValue());
			}
			
			Property pSecureMail = clientBehaviorPolicy.getProperty("policy.client.secure.mail");
			boolean secureMail = false;
			if(null != pSecureMail) {
				secureMail = Boolean.valueOf(pSecureMail.getValue());
			}
			
			/* End of Security */

			/* Intervals */
			
			Property pQueryPeriod = clientBehaviorPolicy.getProperty("policy.client.query.period");
			long queryPeriod = 0;
			if(null != pQueryPeriod) {
				queryPeriod = Long.valueOf(pQueryPeriod.getValue());
				// Converts minutes to milliseconds, e.g. 5 becomes 5 * 60000 = 300000.
				queryPeriod = (queryPeriod*(60*1000));
			}
			
			Property pConnectPeriod = clientBehaviorPolicy.getProperty("policy.client.connect.period");
			long connectPeriod = 0;
			if(null != pConnectPeriod) {
				connectPeriod = Long.valueOf(pConnectPeriod.getValue());
				connectPeriod = (connectPeriod*(60*1000));
			}
			
			/* End of Intervals */
		}
	}
}
