/*
 * Declares what a device-specific enforcement class provides: initialize with a Context, then run
 * a full or partial enforcement, remove single policies or whole categories, and reach the
 * per-category enforcers.
 */
package com.veltatia.android.policyenforcement.api;

import android.content.Context;

import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.impl.AbstractExchangeAccountEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractNetworkRestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractRestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractSecurityPolicyEnforcement;

/**
 * Interface for PolicyEnforcement classes.
 */
public interface IPolicyEnforcement {
	/*
	 * AbstractPolicyEnforcement provides stub methods for setting policies on the phone.
	 * Subclasses override the generic stub methods to enforce policies.
	 */

        /**
         * Must be called before policies are enforced.
         */
	void initialize(Context c);

	/**
	 * Enforces policies on the phone.
	 */
	void enforcePolicies();
	
	/**
	 * Applies only the passcode/security policy rather than a full sync.
	 */
	void enforcePasscodePolicies();

        /**
         * Applies only software policies, outside the full sync.
         */
        void enforceSoftwarePolicies();
	
	/**
	 * Removes a policy.
	 * 
	 * @param p The policy to remove from the system.
	 */
	public void unEnforcePolicy(IPolicy p);
	
	/**
	 * Applies the WiFi policy; enforcePolicies also calls this after files and software are
	 * handled.
	 */
	void enforceWiFiPolicies();
	
	void removeWifiPolicies(Context context);

	/**
	 * Removes every software policy the policy API lists, using the given context.
	 */
	void removeSoftware(Context c);
	
	void removeUrlShortCuts();
	
	
	/**
	 * Returns the Exchange account enforcer; AbstractPolicyEnforcement gives a logging stub unless
	 * a subclass supplies one.
	 */
	public AbstractExchangeAccountEnforcement getExchangeAccountEnforcement();
	
	/**
	 * @return The AbstractNetworkRestrictionsPolicyEnforcement object for the current phone.
	 */
	public AbstractNetworkRestrictionsPolicyEnforcement getNetworkRestrictionsPolicyEnforcement();
	
	/**
	 * @return The AbstractRestrictionsPolicyEnforcement object for the current phone.
	 */
	public AbstractRestrictionsPolicyEnforcement getRestrictionsPolicyEnforcement();
	


	/**
	 * @return The AbstractSecurityPolicyEnforcement object for the current phone.
	 */
	public AbstractSecurityPolicyEnforcement getSecurityPolicyEnforcement(); 
	
	


}
