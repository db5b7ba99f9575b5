/*
 * Takes the push account name returned by the server and stores it. It registers with GCM when no
 * token is stored or the account has changed. When ANS is in use, it only logs to SD. The callback
 * always gets a context without a Status.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.gcm.GcmUtilities;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.LogToSD;
import com.veltatia.android.utils.Logger;

import java.io.IOException;

public class GetGoogleC2DMAccountResult implements IWebServiceResult {

	private static Logger mLogger = Logger
			.getLogger(GetGoogleC2DMAccountResult.class);

	@Override
	public void processResult(Object obj, ITransportCallback callback) {
		if ((obj instanceof String) && (callback != null)) {
			IContext context = new PhoneContext();
			String result = (String) obj;
			// An empty string or the literal anyType{} counts as no account, so nothing is stored
			// or registered, but the callback still runs.
			if (!result.isEmpty()
					&& !result.equalsIgnoreCase("anyType{}")) {
				if (APIFactory.useANS() == false) {
					String c2dmToken = APIFactory.getPropertyStoreApi().getItem(
							"mdm.token");
					// The previous account is read before being overwritten, so the comparison
					// below sees the old value.
					String c2dmAccount = APIFactory.getPropertyStoreApi()
							.getItem("c2dm.account");
					APIFactory.getPropertyStoreApi().setItem(
							"c2dm.account", result);
					// Registration is needed when the token is null or blank, or the old account
					// is missing or differs, ignoring case.
					boolean bNeedToRegister = c2dmToken == null
							|| c2dmToken.trim().isEmpty()
							|| (c2dmAccount == null || !c2dmAccount
									.equalsIgnoreCase(result));

					if (bNeedToRegister) {
						try {
							GcmUtilities.register(
									AvalancheApplication.getAppContext(),
									result);
						} catch (IOException e) {
							mLogger.error(e);
						}
					}
				} else {
					LogToSD.write(getClass().toString() + " "
							+ LogToSD.getMethodName(2),
							"Unable to register with GCM because ANS is enabled!");
				}
			}
			callback.process(context);
		}
	}
}
