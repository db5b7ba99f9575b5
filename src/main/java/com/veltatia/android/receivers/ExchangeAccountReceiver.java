/*
 * Records the account id of a newly added Exchange account against the matching policy. It acts
 * only when the SAFE_LICENCE property equals success and the broadcast is the Exchange add-result
 * action. It then takes the server host and account id extras and walks the Exchange policies. The
 * first policy whose validateFlag is true and whose accountServer equals the host gets accountId
 * set and validateFlag set to false, and the loop stops there.
 */
package com.veltatia.android.receivers;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.util.List;

public class ExchangeAccountReceiver extends BroadcastReceiver {
	private static final String ACTION_EXCHANGE_ACCOUNT_ADD_RESULT
			= "edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT";
	private static final String EXTRA_RESULT = "status";
	private static final String EXTRA_EMAIL_ADDRESS = "email_id";
	private static final String EXTRA_SERVER_ADDRESS = "server_host";
	private static final String EXTRA_ACCOUNT_ID = "account_id";




	@Override
	public void onReceive(Context context, Intent intent) {
		String EXCHANGE_ACCOUNT_FLAG_VALIDATE = "validateFlag";
		String EXCHANGE_ACCOUNT_SERVER = "accountServer";
		String EXCHANGE_ACCOUNT_ID = "accountId";

		String isSafe = APIFactory.getPropertyStoreApi().getItem("SAFE_LICENCE");
		if (isSafe != null && isSafe.equals("success") && intent.getAction().equals(ACTION_EXCHANGE_ACCOUNT_ADD_RESULT)) {
			intent.getIntExtra(EXTRA_RESULT, 8);
			intent.getStringExtra(EXTRA_EMAIL_ADDRESS);
			String serverAddress = intent.getStringExtra(EXTRA_SERVER_ADDRESS);
			// A missing account_id extra yields -1, which would then be stored as the string -1.
			long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L);
			new StringBuilder();

			EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
			mEDM.getExchangeAccountPolicy();


			String accountServer = null;
			String accountValidateFlag =null;

			List<IPolicy> exchangeAppList = APIFactory.getPolicyApi().getExchangePolicies();
			for (IPolicy exchangeApp : exchangeAppList)
			{
				// Reset for each policy, so a policy without a validateFlag or server property
				// never matches.
				accountValidateFlag = "";
				accountServer = null;
				Property prop = exchangeApp.getProperty(EXCHANGE_ACCOUNT_FLAG_VALIDATE);
				if (prop != null) {
					accountValidateFlag = prop.getValue();
				}
				prop = exchangeApp.getProperty(EXCHANGE_ACCOUNT_SERVER);
				if (prop != null) {
					accountServer = prop.getValue();
				}
				if (accountValidateFlag.equals("true") && accountServer != null && accountServer.equals(serverAddress)) {
					prop = new Property(EXCHANGE_ACCOUNT_ID, String.valueOf(accountId));
					APIFactory.getPolicyApi().updateProperty(prop,exchangeApp.getId());
					// Setting the flag to false after saving the id keeps this policy from
					// matching a later add-result for the same server.
					prop = new Property(EXCHANGE_ACCOUNT_FLAG_VALIDATE, "false");
					APIFactory.getPolicyApi().updateProperty(prop,exchangeApp.getId());
					break;
				}
			}
		}
	}
}
