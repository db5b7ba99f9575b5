/*
 * Walks every VPN policy returned by the policy API. For each policy that has a name property, it
 * reads the type string and the override flag, and it changes no other state.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.util.List;

public class VPNPolicyEnforcement
{
	/***
	 * 
	 * This method executes the VPN policies
	 * 
	 * @param context
	 */
	public void EnforcePolicy(Context context)
	{
		// get all the VPN policies
		List<IPolicy> vpnPolicies = APIFactory.getPolicyApi().getVPNPolicies();
		
		// parse all the VPN policies
		if(vpnPolicies != null)
		{
			for(IPolicy vpnPolicy : vpnPolicies)
			{
				Property prop;
				
				// get the name
				String vpnName = null;
				prop = vpnPolicy.getProperty("policy.vpn.name");
				if (prop != null)
				{
					vpnName = prop.getValue();
				}
				
				// Type and override are looked up only when the name property exists and holds a
				// non-null value.
				if(vpnName != null)
				{
					// get the type
					String vpnTypeStr = null;
					prop = vpnPolicy.getProperty("policy.vpn.type");
					if (prop != null)
					{
						vpnTypeStr = prop.getValue();
					}
					
					
					// get if the vpn should override
					boolean override = false;
					
					prop = vpnPolicy.getProperty("policy.vpn.override");
					if (prop != null)
					{
						// Boolean.valueOf gives true only for a case-insensitive "true"; any other
						// text or null gives false.
						override = Boolean.valueOf(prop.getValue());
					}
					
					
					
				}
			}
		}
		
		
	
	}
}
