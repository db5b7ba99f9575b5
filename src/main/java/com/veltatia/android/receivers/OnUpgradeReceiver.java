/*
 * Restarts the background services of an enrolled device after this app's package is replaced.
 * Handled are ACTION_MY_PACKAGE_REPLACED, which the system sends to this app alone (for an app that
 * targets Android 8 or later, the only one of the two that reaches a receiver declared in the
 * manifest), and ACTION_PACKAGE_REPLACED whose data names this app's own package, so updates of
 * other apps are ignored. On a registered device it starts the same five services used after
 * enrollment, stores UpgradeComplete as true and then opens StartActivity in a new task.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltatia.android.StartActivity;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.service.ServiceResourceUsageTracker;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

/**
 * Responsible for registering additional policy enforcement services after an upgrade.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) &&
				intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
			Log.w("OnUpgradeReceiver", "You have updated!");

			// Start the services.
			// If we're not enrolled, don't start the services.
			if (APIFactory.getPhoneApi().isRegistered()) {
				// Start PolicyEnforcementService
				Intent serviceIntent = new Intent(context, PolicyEnforcementService.class);
				context.startService(serviceIntent);

				// Start ServiceBoot Service
				serviceIntent = new Intent(context, ServiceBoot.class);
				context.startService(serviceIntent);

				serviceIntent = new Intent(context, SMSInterceptService.class);
				context.startService(serviceIntent);

				//Start UsageTracker service
				// Set this to true so that data stats are reset to the current value returned from TrafficStats.
				ServiceResourceUsageTracker.setResetStartDataBytes(true);
				serviceIntent = new Intent(context, ServiceResourceUsageTracker.class);
				context.startService(serviceIntent);

				// Start ServerUrlUpdateService
				serviceIntent = new Intent(context, ServerUrlUpdateService.class);
				context.startService(serviceIntent);

				// Mark the upgrade as complete
				APIFactory.getPropertyStoreApi().setItem("UpgradeComplete", "true");

				// Launched last, after UpgradeComplete is stored. NEW_TASK is needed because the
				// context belongs to a receiver.
				Intent startupIntent = new Intent(context, StartActivity.class);
				startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startupIntent);
			}
		}
	}
}
