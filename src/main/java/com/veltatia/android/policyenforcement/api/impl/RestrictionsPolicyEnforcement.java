/*
 * Concrete restrictions enforcement that adds nothing to its abstract parent.
 */
package com.veltatia.android.policyenforcement.api.impl;

public class RestrictionsPolicyEnforcement extends AbstractRestrictionsPolicyEnforcement {
}
