/*
 * Declares what a subclass must supply to apply, lift and clear network restriction rules.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;

public abstract class AbstractNetworkRestrictionsPolicyEnforcement {

	public abstract void enforcePolicy(Context ctx);
	public abstract void unEnforcePolicy(Context ctx);
	public abstract void removeNetworkRules(Context ctx);
}
