/*
 * Concrete security enforcement that adds nothing to its abstract parent.
 */
package com.veltatia.android.policyenforcement.api.impl;

public class SecurityPolicyEnforcement extends AbstractSecurityPolicyEnforcement {

}
