/*
 * Pushes enterprise (EAP) WiFi policies onto the device's saved networks through WifiManager.
 * EnforcePolicy reads each policy's SSID, credentials and EAP settings, then reuses the first
 * saved network whose quoted SSID matches or builds a new one. It fills that network through
 * prepBasicConfig4EAP (SSID, priority, cipher sets) and then setupEnterpriseConfigByReflection
 * (EAP fields). The result is updated or added; on success the SSID is recorded with the policy
 * API and the configuration is saved. While WiFi is off nothing is changed, and the return value
 * reports that.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WiFiPolicyEnterpriseEnforcement
{
	public static final String POLICY_WIFI_SSID = "policy.wifi.ssid";
	private static final String POLICY_WIFI_USERNAME = "policy.wifi.username";
	private static final String POLICY_WIFI_PASSWORD = "policy.wifi.password";
	public static final String POLICY_WIFI_AUTO_JOIN = "policy.wifi.auto.join";
	private static final String POLICY_WIFI_HIDDEN = "policy.wifi.hidden"; 
	
	private static final String POLICY_WIFI_ANDROID_EAP_TYPE = "policy.wifi.androidEAPType";
	private static final String POLICY_WIFI_ANDROID_EAP_ANON_IDENT = "policy.wifi.androidEAPAnonIdent";
	private static final String POLICY_WIFI_EAP_PHARSE2_AUTH = "policy.wifi.eapPharse2Auth";
	
	/**
	 * Binary name in the form Class.getName reports for a nested class, with $ before the inner
	 * name, so it can be matched against the entries of WifiConfiguration.class.getClasses().
	 */
	private final String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";
	/**
	 * Names of public WifiConfiguration fields that hold enterprise field objects; of these, only
	 * identity, password, anonymous_identity, eap and phase2 are looked up below.
	 */
	private static final String INT_IDENTITY = "identity";
	private static final String INT_PRIVATE_KEY = "private_key";
	private static final String INT_CA_CERT = "ca_cert";
	private static final String INT_PASSWORD = "password";
	private static final String INT_CLIENT_CERT = "client_cert";
	private static final String INT_ANONYMOUS_IDENTITY = "anonymous_identity";
	private static final String INT_EAP = "eap";
	private static final String INT_PHASE2 = "phase2";
	
	private List<String> mConfiguredConnections; 
	
	public WiFiPolicyEnterpriseEnforcement()
	{
		mConfiguredConnections = new ArrayList<String>();
	}
	
	/**
	 * Returns false when WiFi is disabled and leaves every saved network untouched; otherwise
	 * returns true however many adds or updates succeed. A null wifiPolicies does nothing.
	 */
	public boolean EnforcePolicy(Context context, List<IPolicy> wifiPolicies)
	{
		boolean bEnabled = true;

		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		// check whether wifi is enabled
		boolean initialWiFiStateEnabled = wifi.isWifiEnabled();
		
		// if we are not... we need to be in order to manage the wifi policies
		if(!initialWiFiStateEnabled)
		{
			bEnabled = false;
		}
		else
		{
			// execute the WiFi policies			
			
			if(wifiPolicies != null)
			{
				// loop through all the policies
				for (IPolicy wifiPolicy : wifiPolicies)
				{
					// Each value keeps its default when the policy lacks the property, and
					// setupEnterpriseConfigByReflection skips blank ones.
					String eapAnonymousIdent = "";
					String phase2Authentication = "";
					String eapType = "";
					String SSID = "";
					String enterpriseUser = "";
					String enterprisePassword = "";
					boolean hidden = false;

					Property prop = wifiPolicy.getProperty(POLICY_WIFI_SSID);
					if (prop != null)
					{
						SSID = prop.getValue();
					}
					if (SSID != null)
					{
						prop = wifiPolicy.getProperty(POLICY_WIFI_USERNAME);
						if (prop != null)
						{
							enterpriseUser = prop.getValue();
						}
						prop = wifiPolicy.getProperty(POLICY_WIFI_PASSWORD);
						if (prop != null)
						{
							enterprisePassword = prop.getValue();
						}
						prop = wifiPolicy.getProperty(POLICY_WIFI_HIDDEN);
						if (prop != null)
						{
							// Boolean.valueOf is true only for a case-insensitive "true", so a
							// missing or malformed value leaves the network visible.
							hidden = Boolean.valueOf(prop.getValue());
						}
						
						prop = wifiPolicy.getProperty(POLICY_WIFI_AUTO_JOIN);
                        if (prop != null)
                        {
                                Boolean.valueOf(prop.getValue());
                        }
						
						prop = wifiPolicy.getProperty(POLICY_WIFI_ANDROID_EAP_TYPE);
						if (prop != null)
						{
							eapType = prop.getValue();
						}

						prop = wifiPolicy.getProperty(POLICY_WIFI_EAP_PHARSE2_AUTH);
						if (prop != null)
						{
							phase2Authentication = prop.getValue();
						}

						prop = wifiPolicy.getProperty(POLICY_WIFI_ANDROID_EAP_ANON_IDENT);
						if (prop != null)
						{
							eapAnonymousIdent = prop.getValue();
						}
					}
					
					
					
					// Setup the wifi configuration object.
					WifiConfiguration wc = null;
					// Saved SSIDs carry surrounding double quotes, so the policy SSID is wrapped
					// before a case-insensitive compare: policy SSID Corp becomes "Corp" and
					// matches a saved "corp". The first match is edited in place and passed to
					// updateNetwork; any later one is removed as a duplicate.
					List<WifiConfiguration> lstWifiConfigurations = wifi.getConfiguredNetworks();
					
					boolean updateExisiting = false;
					
					boolean foundFirst = false;
					for(int i = 0; i < lstWifiConfigurations.size(); i++)
					{
						WifiConfiguration tempConfig = lstWifiConfigurations.get(i);
						
						// is this the same SSID we are looking for... if the SSID exist
						if(("\"" + SSID + "\"").equalsIgnoreCase(tempConfig.SSID))
						{
							if(!foundFirst)
							{
								foundFirst = true;
								wc = lstWifiConfigurations.get(i);
							}else
							{
								// found a duplicate
								tempConfig = lstWifiConfigurations.get(i);
								wifi.removeNetwork(tempConfig.networkId);
							}							
							updateExisiting = true;
						}
					}
					
					// New network creation, if we DIDN'T find an existing wc above, then let's create a new one
					if(wc == null)
					{
						wc = new WifiConfiguration();
					}
					
					// prepare the basic config for EAP type
					prepBasicConfig4EAP(SSID, hidden, wc);
					
					// the enterprise fields are set by reflection
					setupEnterpriseConfigByReflection(eapAnonymousIdent,
							phase2Authentication, eapType, enterpriseUser,
							enterprisePassword, wc);	
					
					// Update our configuration or add a new config
					int result = -1;
					// updateNetwork and addNetwork return the network id, or -1 on failure; only a
					// success is recorded and saved.
					if(updateExisiting)
					{					
						result = wifi.updateNetwork(wc);
					}
					else
					{
						result = wifi.addNetwork(wc);
					}
					
					if(result != -1)
					{
						// we have added or successfully updated a WiFi configuration
						// add the WiFi to our managed WiFi eapConfig list
						APIFactory.getPolicyApi().addToConfiguredWiFi(SSID);

						// Runs after each successful add or update so the saved-network list is
						// written to persistent storage.
						wifi.saveConfiguration();
					}
					
				}
				
			
				
			}
		}

		return bEnabled;
	}

	/**
	 * Finds the nested EnterpriseField class by name and picks the public WifiConfiguration fields
	 * whose names match the enterprise keys and whose values are non-blank. For each picked field
	 * it calls the class's setValue on the object that field holds in wc. When the nested class is
	 * absent, no field is written. Any reflection exception is printed and swallowed, so fields
	 * written before the failure stay set.
	 */
	@SuppressWarnings("unchecked")
	private void setupEnterpriseConfigByReflection(String eapAnonymousIdent, String phase2Authentication, String eapType,
			String enterpriseUser, String enterprisePassword, WifiConfiguration wc)
	{
		try 
		{
			Class[] classes = WifiConfiguration.class.getClasses();
			Class ecClass = null;
			boolean bEnterpriseFieldLookupDisabled = false;
			for (Class wcClass : classes)
			{
				if(wcClass.getName().equals(INT_ENTERPRISEFIELD_NAME))
				{
					ecClass = wcClass;
					break;
				}
			}
			// Without the nested class there is no setValue to call, so this flag gates every
			// write below, including adhocSSID and frequency.
			if (ecClass == null)
			{
				bEnterpriseFieldLookupDisabled = true;
			}

			Field wcefAnonymousId = null, wcefIdentity = null, wcefPassword = null, wcefEap = null, wcefPhase2 = null;
			Field[] wcefFields = WifiConfiguration.class.getFields();

			// only Non-blank values required for enterprise fields 
			for (Field wcefField : wcefFields)
			{
				// The anonymous identity field is picked when eapType is non-blank, so it is then
				// written with whatever eapAnonymousIdent holds.
				if(wcefField.getName().equals( INT_ANONYMOUS_IDENTITY) && 
						!eapType.equalsIgnoreCase("") && eapType != null)
				{
					wcefAnonymousId = wcefField;
				} 
				else if (wcefField.getName().equals( INT_EAP) && 
						!eapType.equalsIgnoreCase("") && eapType != null) 
				{
					wcefEap = wcefField;
				} 
				else if (wcefField.getName().equals(INT_IDENTITY) && 
						!enterpriseUser.equalsIgnoreCase("") && enterpriseUser != null)
				{
					wcefIdentity = wcefField;
				} 
				else if (wcefField.getName().equals(INT_PASSWORD) && 
						!enterprisePassword.equalsIgnoreCase("") && enterprisePassword != null)
				{
					wcefPassword = wcefField;
				} 
				else if (wcefField.getName().equals(INT_PHASE2) && 
						!phase2Authentication.equalsIgnoreCase("") && phase2Authentication != null)
				{
					wcefPhase2 = wcefField;
				}
			}

			Method wcefSetValue = null;
			if(!bEnterpriseFieldLookupDisabled)
			{
				Method[] wcefMethods = ecClass.getMethods();

				for (Method wcefMethod : wcefMethods)
				{
					// If several public methods are named setValue, the last one returned by
					// getMethods is kept.
					if (wcefMethod.getName().trim().equals("setValue"))
					{
						wcefSetValue = wcefMethod;
					}
				}
			}

			// Actually set the enterprise fields on the given WifiConfiguration
			if(!bEnterpriseFieldLookupDisabled && 
					wcefEap != null)
			{
				// wcefEap.get(wc) returns the EnterpriseField object held by wc, and setValue
				// stores the string inside that object rather than replacing the field.
				wcefSetValue.invoke( wcefEap.get(wc),  eapType );
			}

			if(!bEnterpriseFieldLookupDisabled && 
					wcefPhase2 != null)
			{
				wcefSetValue.invoke( wcefPhase2.get(wc), phase2Authentication );
			}

			if(!bEnterpriseFieldLookupDisabled && 
					wcefAnonymousId != null)
			{
				wcefSetValue.invoke( wcefAnonymousId.get(wc), eapAnonymousIdent );
			}

			if(!bEnterpriseFieldLookupDisabled && 
					wcefIdentity != null)
			{
				wcefSetValue.invoke( wcefIdentity.get(wc), enterpriseUser );
			}

			if(!bEnterpriseFieldLookupDisabled && 
					wcefPassword != null)
			{
				wcefSetValue.invoke( wcefPassword.get(wc), enterprisePassword );
			}
			
			if(!bEnterpriseFieldLookupDisabled)
			{
				try
				{
					// These two fields have their own try, so if either is absent only a trace is
					// printed and the enterprise values already set remain; frequency is written
					// as 2462.
					Field wcAdhoc = WifiConfiguration.class.getField("adhocSSID");
					Field wcFreq = WifiConfiguration.class.getField("frequency");

					wcAdhoc.setBoolean(wc, false);
					wcFreq.setInt(wc, 2462);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the quoted SSID, priority 40 and the hidden flag. Each allowed-set is cleared before
	 * it is filled, so a reused config ends with exactly these key-management, cipher and protocol
	 * bits whatever it held before.
	 */
	private void prepBasicConfig4EAP(String ssid, boolean bHiddenSSID, WifiConfiguration wc)
	{
		wc.SSID = "\"" + ssid + "\"";

		wc.priority = 40;
		wc.hiddenSSID = bHiddenSSID;
		
		// key management for EAP
		wc.allowedKeyManagement.clear();
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X );
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP );

		wc.allowedGroupCiphers.clear();
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

		wc.allowedPairwiseCiphers.clear();
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

		wc.allowedProtocols.clear();
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
	}
}
