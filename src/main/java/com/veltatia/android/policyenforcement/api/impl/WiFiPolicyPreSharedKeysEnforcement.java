/*
 * Applies open, WEP and WPA/WPA2 pre-shared-key WiFi policies to the device's saved networks.
 * EnforcePolicy reads each policy's SSID, security type, hidden flag and password, then reuses the
 * first saved network with a matching quoted SSID or creates one. It fills the network's fields
 * through configWEP or configWPAOrWPA2 and adds or updates it only when a difference was found.
 * Successful writes are recorded with the policy API, and syncWiFiConfigurations reads that list
 * of managed SSIDs to delete networks no longer backed by a policy. The wifiManager field is
 * shared by these methods and HelperThread.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.util.List;

public class WiFiPolicyPreSharedKeysEnforcement
{
	private static final String POLICY_WIFI_WIRELESS_PASSWORD = "policy.wifi.wireless.password";
	private static final String POLICY_WIFI_HIDDEN = "policy.wifi.hidden";
	private static final String POLICY_WIFI_SECURITY = "policy.wifi.security";
	private static final String POLICY_WIFI_SSID = "policy.wifi.ssid";
	
	/**
	 * Assigned on each EnforcePolicy or syncWiFiConfigurations call; HelperThread reads it, so one
	 * of those calls must run before the thread starts.
	 */
	private WifiManager wifiManager;
	
	/**
	 * Returns false without any change while WiFi is disabled, and true otherwise. A null or empty
	 * list does nothing, and a policy with no SSID property is skipped.
	 */
	public boolean EnforcePolicy(Context context, List<IPolicy> wifiPolicies)
	{
		boolean bEnabled = true;
		
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		// check whether wifi is enabled
		boolean initialWiFiStateEnabled = wifiManager.isWifiEnabled();
		
		// if we are not... we need to be in order to manage the wifi policies
		if(!initialWiFiStateEnabled)
		{
			bEnabled = false;
		}
		else
		{
			// execute the WiFi policies
			
			if(wifiPolicies != null && wifiPolicies.size() > 0)
			{
				// loop through all the policies
				for (IPolicy wifiPolicy : wifiPolicies)
				{
					// initialize vals used later
					boolean bHiddenSSID = false;
					// True means no difference has been seen yet. A new config or any detected
					// difference sets it false, and only a false value leads to addNetwork or
					// updateNetwork. configWEP and configWPAOrWPA2 take the flag and return it so
					// their own key comparisons fold in.
					boolean bConfigValuesEqual = true;
					String security = "";
					String password = "";

					// init the SSID variable and lookup the policy property SSID
					String SSID = null;
					Property prop = wifiPolicy.getProperty(POLICY_WIFI_SSID);
					if (prop != null)
					{
						SSID = prop.getValue();
					}
					
					// was there a policy property SSID value?
					if(SSID != null)
					{
						
						// looks like a policy has this SSID, let's lookup
						// the rest of the properties from the policy.
						prop = wifiPolicy.getProperty(POLICY_WIFI_SECURITY);
						if(prop != null)
						{
							security = prop.getValue();
						}
						
						// is there a hidden value
						prop = wifiPolicy.getProperty(POLICY_WIFI_HIDDEN);
						if(prop != null)
						{
							bHiddenSSID = Boolean.valueOf(prop.getValue());
						}
						
						// is there a password value
						prop = wifiPolicy.getProperty(POLICY_WIFI_WIRELESS_PASSWORD);
						if(prop != null)
						{
							password = prop.getValue();
						}
						
						
						
						// attempt to look for an exisiting config
						// Setup the wifi configuration object.
						WifiConfiguration wc = null;
						List<WifiConfiguration> lstWifiConfigurations = wifiManager.getConfiguredNetworks();
						
						boolean updateExisiting = false;
						
						boolean foundFirst = false;
						// Saved SSIDs carry surrounding quotes, so policy SSID Home is compared as
						// "Home" and also matches a saved "home"; the first match is kept and any
						// later one is removed as a duplicate.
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
									
									// We have found a duplicate SSID... we need to save off 
									// the first found SSID and delete the duplicates.. This 
									// will prevent us having more than one network config.
									wifiManager.removeNetwork(tempConfig.networkId);
								}	
								
								updateExisiting = true;
							}
						}
						
						
						
						// New network creation
						if(wc == null)
						{
							wc = new WifiConfiguration();
							// A new config must always be written, so the flag is cleared at once.
							bConfigValuesEqual = false;
						}
						else
						{
							// we have a config, does it need updates?
							
							// check hidden flag
							if(wc.hiddenSSID != bHiddenSSID)
							{
								bConfigValuesEqual = false;
							}
							
							// check SSID name
							if(!wc.SSID.equalsIgnoreCase("\"" + SSID + "\""))
							{
								bConfigValuesEqual = false;
							}
						}
						
						
						wc.SSID = "\"" + SSID + "\"";
					    wc.hiddenSSID = bHiddenSSID;
					    
					    // Status DISABLED and priority 40 are written on every pass, for new and
					    // reused configs alike.
					    wc.status = WifiConfiguration.Status.DISABLED;
	                    
					    wc.priority = 40;
	                    
						// is there a security type
						if(security.equalsIgnoreCase("none"))
						{
							// an open network has key management NONE alone and no WEP key, so
							// other bits or a key left from a secured network are a difference
							if(wc.allowedKeyManagement.cardinality() != 1
									|| !wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) || wc.wepKeys[0] != null)
							{
								bConfigValuesEqual = false;
							}
							wc.allowedKeyManagement.clear();
							wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
							wc.wepKeys[0] = null;
						} 
						else if(security.equalsIgnoreCase("wep"))
						{
							bConfigValuesEqual = configWEP(bConfigValuesEqual,
									password, wc);
							
						}else if(security.equalsIgnoreCase("wpa/wpa2"))						
						{
							// WPA and WPA2
							bConfigValuesEqual = configWPAOrWPA2(bConfigValuesEqual,
									password, wc);
						}
						
						// Update our configuration or add a new config
						if(!bConfigValuesEqual)
						{
							int result = -1;
							if(updateExisiting)
							{					
								result = wifiManager.updateNetwork(wc);
							}
							else
							{
								result = wifiManager.addNetwork(wc);
							}
							
							
							// -1 marks failure; only a successful add or update records the SSID
							// as managed, which is what later lets syncWiFiConfigurations remove
							// it.
							if(result != -1)
							{
								// we have added or successfully updated a WiFi configuration
								// add the WiFi to our managed WiFi eapConfig list
								APIFactory.getPolicyApi().addToConfiguredWiFi(SSID);
							}
						}						
					}					
				}
			}
		}
		
		return bEnabled;
	}
	
	/**
	 * Replaces the key management with WPA-PSK and adds the other WPA bits to wc's sets without
	 * clearing them. The flag is cleared when there is no stored preSharedKey (e.g. a network that
	 * was open) or it differs, ignoring case, from the raw password. The key is then always stored
	 * in quotes, so password abc is stored as "abc" with the quote characters.
	 */
	private boolean configWPAOrWPA2(boolean bConfigValuesEqual,
			String password, WifiConfiguration wc)
	{
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		
		wc.allowedKeyManagement.clear();
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		
		wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			
		if(wc.preSharedKey == null || !wc.preSharedKey.equalsIgnoreCase(password))
		{
			bConfigValuesEqual = false;
		}
		
		// go ahead and set the password regardless
		wc.preSharedKey = "\"" + password + "\"";
		return bConfigValuesEqual;
	}

	/**
	 * Replaces the key management with NONE, adds the other WEP bits on top of any existing ones,
	 * writes the password into key slot 0 and sets transmit index 0. An empty slot 0 (e.g. a
	 * network that was open or WPA) counts as a difference. Slot 0 is compared with the password
	 * first and then written: a hex key as it is, any other key in quotes, as WifiConfiguration
	 * takes an ASCII key.
	 */
	private boolean configWEP(boolean bConfigValuesEqual,
			String password, WifiConfiguration wc)
	{
		wc.allowedKeyManagement.clear();
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		
		// is this ascii? hex?
		String firstWepKey = password;
		if(isHexString(firstWepKey))
		{
			// is this the same... if not mark as false so that we will update
			if(wc.wepKeys[0] == null || !wc.wepKeys[0].equalsIgnoreCase(firstWepKey))
			{
				bConfigValuesEqual = false;
			}
			
			// hex wep key, stored without quotes
			wc.wepKeys[0] = firstWepKey;
							
		}
		else
		{
			// is this the same... if not mark as false so that we will update
			if(wc.wepKeys[0] == null || !wc.wepKeys[0].equalsIgnoreCase("\"".concat(firstWepKey).concat("\"")))
			{
				bConfigValuesEqual = false;
			}
			
			wc.wepKeys[0] = "\"".concat(firstWepKey).concat("\"");
		}					
        
		wc.wepTxKeyIndex = 0; 
		return bConfigValuesEqual;
	}

    /**
     * Goes through each saved network and keeps it when its quoted SSID matches a policy in
     * wifiPolicies or, failing that, an enterprise policy from the policy API. Otherwise it
     * deletes the network only if its SSID is in the API's managed list, and drops that entry from
     * the list too. A network never recorded as managed is always left in place.
     */
    void syncWiFiConfigurations(Context context, List<IPolicy> wifiPolicies)
    {
    	
    	// get the wifi service
    	wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	
    	// get the configured connections
    	List<WifiConfiguration> configuredConnections = wifiManager.getConfiguredNetworks();
    	
    	// loop through all the WiFi configurations in the device
    	for(int i = 0; i < configuredConnections.size(); i++)
    	{
    		boolean removeConnection = true;
    		
    		String SSID = null;
    		
    		if(wifiPolicies != null)
    		{
    			for (IPolicy wifiPolicy : wifiPolicies)
    			{
    				// get a prop
    				Property prop = wifiPolicy.getProperty(POLICY_WIFI_SSID);
    				if (prop != null)
    				{
    					SSID = prop.getValue();
    				}
    				
    				
    				// if we have a SSID
    				if(SSID != null)
    				{
    					
    					// this soul is a policy give it a reprieve
    					if(("\"" + SSID + "\"").equalsIgnoreCase(configuredConnections.get(i).SSID))
    					{
    						removeConnection = false;
    					}
    				}
    			}
    		}
    		
    		if(removeConnection)
    		{
    			// keep the connections that belong to the enterprise WiFi policies
    			List<IPolicy> enterprisePolicies = APIFactory.getPolicyApi().getWifiPolicies(IPolicy.WPA_ENTERPRISE);
    	    	if(enterprisePolicies != null)
        		{
        			for (IPolicy wifiPolicy : enterprisePolicies)
        			{
        				// get a prop
        				Property prop = wifiPolicy.getProperty(POLICY_WIFI_SSID);
        				if (prop != null)
        				{
        					SSID = prop.getValue();
        				}
        				
        				
        				// if we have a SSID
        				if(SSID != null)
        				{
        					// this soul is a policy give it a reprieve
        					if(("\"" + SSID + "\"").equalsIgnoreCase(configuredConnections.get(i).SSID))
        					{
        						removeConnection = false;
        					}
        				}
        			}
        		}
    		}	
    		
    		
    		if(removeConnection)
    		{
    			// only remove the connection if we configured it before
    			removeConnection = false;
    			
    			// Removal is granted again only when the SSID appears in the managed list. For
    			// example, a saved "Guest" network the policy API never recorded is kept.
    			List<String> lstManagedWiFi = APIFactory.getPolicyApi().getAllConfiguredWiFi();
    			if(lstManagedWiFi != null)
    			{
    				for(String ssid : lstManagedWiFi)
    				{
						// we have found out that we managed this connection before,
						// so yes delete it
    					
						if(("\"" + ssid + "\"").equalsIgnoreCase(configuredConnections.get(i).SSID))
						{
							removeConnection = true;
							
							// remove from managed list
							APIFactory.getPolicyApi().removeFromConfiguredWiFi(ssid);
						}
    				}
    			}
    		}
    		if(removeConnection)
    		{
    			// The network id comes from the list read at the start; that list is not re-read
    			// after removals.
    			wifiManager.removeNetwork(configuredConnections.get(i).networkId);
    		}
    	}
    }

	/**
	 * Returns true when the key is a WEP hex key, 10, 26 or 58 hex digits and nothing else:
	 * 0123456789 gives true, and pass or 12345 (an ASCII key of 5 characters) give false. A null
	 * key throws, since matches is called on it.
	 */
	private boolean isHexString(String firstWepKey)
	{
		boolean bResult = false;		
		
		if(firstWepKey.matches("^([\\da-fA-F]{10}|[\\da-fA-F]{26}|[\\da-fA-F]{58})$"))
		{
			// contains only hex digits
			bResult = true;						
		}
		
		return bResult;		
	}
	
	// Helper thread that turns wifi off and waits until it is disabled
	private class HelperThread extends Thread
	{

		boolean mStop = false;
		/**
		 * Turns WiFi off, then polls the state every 250 ms until it reads WIFI_STATE_DISABLED. An
		 * interrupt only prints a trace, and polling continues. It uses the outer wifiManager,
		 * which must already be assigned.
		 */
		@Override
		public void run()
		{
			
			// disable wifi
			wifiManager.setWifiEnabled(false);
			
			// wait until wifi it completely turned off
			while(wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
			{
				try
				{
					sleep(250);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
		}
		
		public void stopThread()
		{
			mStop = true;
		}
		
	}
	
}
