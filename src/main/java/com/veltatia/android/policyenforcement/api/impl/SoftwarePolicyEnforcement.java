/*
 * Concrete software enforcement that adds nothing to its abstract parent.
 */
package com.veltatia.android.policyenforcement.api.impl;

public class SoftwarePolicyEnforcement extends AbstractSoftwarePolicyEnforcement {
}
