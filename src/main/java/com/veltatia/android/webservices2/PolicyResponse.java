/*
 * Gson model of the reply to the combined policy-and-action call (AndroidService
 * getPoliciesAndActions): the device's policies, whether they changed since the revisions the
 * device reported, and the server actions for the device.
 */
package com.veltatia.android.webservices2;

import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.webservices2.model.Action;

import java.util.List;

public class PolicyResponse {

    private List<Policy> policyList;
    private boolean changed;
    private List<Action> actions;

    public List<Policy> getPolicyList() {
        return policyList;
    }

    public boolean isChanged() {
        return changed;
    }

    public List<Action> getActions() {
        return actions;
    }
}
