/*
 * Concrete policy enforcement that takes all behaviour from AbstractPolicyEnforcement.
 */
package com.veltatia.android.policyenforcement.api.impl;

import com.veltatia.android.policyenforcement.api.AbstractPolicyEnforcement;

public class PolicyEnforcement extends AbstractPolicyEnforcement {
}
