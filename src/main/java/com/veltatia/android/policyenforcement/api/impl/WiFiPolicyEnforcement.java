/*
 * Coordinates the WiFi policies. EnforcePolicy takes the pre-shared-key and enterprise WiFi
 * policies from the policy API and syncs the device with them. syncWiFiConfigurations first has
 * WiFiPolicyPreSharedKeysEnforcement delete the managed networks (the SSIDs recorded with the
 * policy API) that no policy backs any more, then, when asked to apply, hands each policy to the
 * enforcer of its kind. A null list with apply false removes every managed network that no
 * policy in the store backs. Nothing is changed while WiFi is disabled.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class WiFiPolicyEnforcement
{
	private static Logger logger = Logger.getLogger(WiFiPolicyEnforcement.class);

	private WiFiPolicyPreSharedKeysEnforcement mPreSharedKeysEnforcement = new WiFiPolicyPreSharedKeysEnforcement();
	private WiFiPolicyEnterpriseEnforcement mEnterpriseEnforcement = new WiFiPolicyEnterpriseEnforcement();

	public void EnforcePolicy(Context context)
	{
		List<IPolicy> wifiPolicies = new ArrayList<IPolicy>();
		wifiPolicies.addAll(APIFactory.getPolicyApi().getWifiPolicies(IPolicy.WPA_PRESHARED_KEYS));
		wifiPolicies.addAll(APIFactory.getPolicyApi().getWifiPolicies(IPolicy.WPA_ENTERPRISE));
		syncWiFiConfigurations(context, wifiPolicies, true);
	}

	/**
	 * Removes the managed networks no policy in wifiPolicies (or enterprise policy in the store)
	 * backs; with applyPolicies true, then adds or updates the networks of wifiPolicies.
	 */
	public void syncWiFiConfigurations(Context context, List<IPolicy> wifiPolicies, boolean applyPolicies)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled())
		{
			logger.warn("WiFi is disabled, the WiFi policies are not synced");
			return;
		}

		mPreSharedKeysEnforcement.syncWiFiConfigurations(context, wifiPolicies);

		if (applyPolicies && wifiPolicies != null)
		{
			List<IPolicy> preSharedKeysPolicies = new ArrayList<IPolicy>();
			List<IPolicy> enterprisePolicies = new ArrayList<IPolicy>();
			for (IPolicy wifiPolicy : wifiPolicies)
			{
				if (IPolicy.WPA_ENTERPRISE.equals(wifiPolicy.getDescription()))
				{
					enterprisePolicies.add(wifiPolicy);
				}
				else if (IPolicy.WPA_PRESHARED_KEYS.equals(wifiPolicy.getDescription()))
				{
					preSharedKeysPolicies.add(wifiPolicy);
				}
			}
			logger.debug(String.format("Enforcing %d pre-shared key and %d enterprise WiFi policies",
					preSharedKeysPolicies.size(), enterprisePolicies.size()));
			mPreSharedKeysEnforcement.EnforcePolicy(context, preSharedKeysPolicies);
			mEnterpriseEnforcement.EnforcePolicy(context, enterprisePolicies);
		}
	}
}
