// This app's service, which the mail agent binds to: the agent registers, sends commands, reports
// that a configuration is complete and asks for the configuration; each call is answered with a
// ServiceResponse.
package com.garravel.android.aidl;

import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

interface IMDMClientService {
	ServiceResponse doRegister(in RegisterRequest request);
	ServiceResponse doCommand(String XML);
	ServiceResponse configComplete(String ConfigCorrelationID);
	ServiceResponse requestConfig();
}
