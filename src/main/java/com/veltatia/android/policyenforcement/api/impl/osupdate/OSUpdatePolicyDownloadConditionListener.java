/*
 * Declares one no-argument callback, onConditionChange, for implementers to be notified through.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

public interface OSUpdatePolicyDownloadConditionListener {
    void onConditionChange();
}
