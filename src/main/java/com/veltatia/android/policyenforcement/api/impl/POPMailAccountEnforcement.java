/*
 * Provides an EnforcePolicy entry point that returns without acting.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;

/**
 * POP Mail Account Enforcement
 */
public class POPMailAccountEnforcement {
	public void EnforcePolicy(Context context) {
	}
}
