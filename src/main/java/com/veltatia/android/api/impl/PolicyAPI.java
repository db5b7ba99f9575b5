/*
 * Looks up and stores device policies through an IPropertyStoreAPI that initialize supplies once
 * and that must be set before any lookup. Every lookup reads the full policy list and selects by
 * exact, case-sensitive description string. Single-policy getters return the first match or null.
 * List getters return every match in store order, or an empty list. Configured Wi-Fi SSIDs are
 * kept as store names through the add, remove and list methods.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.api.IPolicyAPI;
import com.veltatia.android.api.IPropertyStoreAPI;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.List;

public class PolicyAPI implements IPolicyAPI {
	
	private static Logger logger = Logger.getLogger(PolicyAPI.class);
	/**
	 * Id of the fallback Client Behavior policy; getClientBehaviorPolicy prefers any other
	 * matching policy over it.
	 */
	private static final Integer DEFAULT_ID = 1;

	private IPropertyStoreAPI storeApi;

	
	@Override
	public void initialize(IPropertyStoreAPI newStoreApi) {
		storeApi = newStoreApi;
	}
	
	@Override
	public List<IPolicy> getAllPolicies() {
		return storeApi.getAllPolicies();
	}
	
	@Override
	public Boolean updatePolicy(List<IPolicy> policies) {
		Boolean result = false;
		if (storeApi != null){
			storeApi.setPolicies(policies);
			result = true;
		}
		return result;
	}

	@Override
	public boolean updateProperty(Property prop, int id) {
		boolean result = false;
		if (storeApi != null){
			result = storeApi.setProperty(prop, id);
		}
		return result;
	}
	
	@Override
	public IPolicy getClientBehaviorPolicy() {
		IPolicy result = null;
		if (storeApi != null){
			List<IPolicy> policies = storeApi.getAllPolicies();
			for (IPolicy policy: policies){
				if (policy.getDescription().equals("Client Behavior")){
					if (result == null){
						result = policy;
					} else if (result.getId().equals(PolicyAPI.DEFAULT_ID)){
						//replace the default policy
						result = policy;
					}
				}
			}
		} else {
			logger.error("PolicyAPI::getClientBehaviorPolicy - storeApi is null");
		}
		return result;
	}
	
	@Override
	public IPolicy getApplicationRestrictionPolicy() {
		IPolicy result = null;
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Application Restrictions")){
				result = policy;
				break;
			}
		}
		return result;
	}
	
	@Override
	public IPolicy getCarriePlanPolicy() {
		IPolicy result = null;
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Wireless Carrier Plan")){
				result = policy;
				break;
			}
		}
		return result;
	}
	
	@Override
	public List<IPolicy> getVPNPolicies() {
		List<IPolicy> result = new ArrayList<IPolicy>();
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if ((policy.getDescription().equals("VPN"))||
				(policy.getDescription().equals("VPN PPP"))||
				(policy.getDescription().equals("VPN IPSec"))){
				result.add(policy);
			}
		}
		return result;
	}


	@Override
	public List<IPolicy> getWifiPolicies(String newType) {
		List<IPolicy> result = new ArrayList<IPolicy>();
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals(newType)){
				result.add(policy);
			}
		}
		return result;
	}
	
	@Override
	public List<IPolicy> getUrlShortCutPolicies() {
		// Here the store itself filters by Content Link, unlike the description loops elsewhere in
		// this class.
		return storeApi.getPolicies("Content Link");
	}

	@Override
	public List<IPolicy> getSoftwarePolicies(){
		List<IPolicy> result = new ArrayList<IPolicy>();
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Software")){
				result.add(policy);
			}
		}
		return result;
	}

	@Override
	public List<IPolicy> getFilePushingPolicies(){
		List<IPolicy> result = new ArrayList<IPolicy>();
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("File")){
				result.add(policy);
			}
		}
		return result;
	}

	@Override
	public IPolicy getPopEmailPolicy(){
		IPolicy result = null;
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("POP3 / IMAP")){
				result = policy;
				break;
			}
		}
		return result;
	}

	@Override
	public IPolicy getExchangeEmailPolicy(){
		IPolicy result = null;
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Exchange Account")){
				result = policy;
				break;
			}
		}
		return result;
	}
	
	@Override
	public List<IPolicy> getExchangePolicies(){
		List<IPolicy> result = new ArrayList<IPolicy>();
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Exchange Account")){
				result.add(policy);
			}
		}
		return result;
   }

	@Override
	public IPolicy getPasscodePolicy() {
		IPolicy result = null;
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Passcode Policy")){
				result = policy;
				break;
			}
		}
		return result;
	}

	@Override
	public List<String> getAllConfiguredWiFi() {
		return storeApi.getAllNames();
	}

	@Override
	public boolean addToConfiguredWiFi(String ssid) {
		return storeApi.setName(ssid);
	}

	@Override
	public boolean removeFromConfiguredWiFi(String ssid) {
		return storeApi.deleteName(ssid);
	}

	@Override
	public List<IPolicy> getNetworkRestrictionsPolicies() {
		List<IPolicy> result = new ArrayList<IPolicy>();
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if ((policy.getDescription().equals("Network Restrictions"))){
				result.add(policy);
			}
		}
		return result;
	}

	@Override
	public IPolicy getTimeSettingsPolicy() {
		IPolicy result = null;
		List<IPolicy> policies = storeApi.getAllPolicies();
		for (IPolicy policy: policies){
			if (policy.getDescription().equals("Android Time Settings")){
				result = policy;
				break;
			}
		}
		return result;
	}

}
