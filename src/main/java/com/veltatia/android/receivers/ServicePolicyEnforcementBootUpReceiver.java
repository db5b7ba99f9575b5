/*
 * Starts PolicyEnforcementService on any broadcast it receives, but only when the phone API
 * reports the device as registered; unregistered devices get nothing.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.PolicyEnforcementService;

@Deprecated
public class ServicePolicyEnforcementBootUpReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(APIFactory.getPhoneApi().isRegistered()) {
			Intent serviceIntent = new Intent(context, PolicyEnforcementService.class);
			context.startService(serviceIntent);
		}
	}
}
