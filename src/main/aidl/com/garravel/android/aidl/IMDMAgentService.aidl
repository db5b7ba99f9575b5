// The mail agent's service, which this app binds to: it takes a command as XML and a registration
// request, and answers each with a ServiceResponse (code 0 means done).
package com.garravel.android.aidl;

import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

interface IMDMAgentService {
	ServiceResponse doCommand(String commandXML);
	ServiceResponse doRegister(in RegisterRequest request);
}
