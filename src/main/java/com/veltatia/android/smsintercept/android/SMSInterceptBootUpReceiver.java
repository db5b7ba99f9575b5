package com.veltatia.android.smsintercept.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the SMS intercept service when a broadcast is received.
 */
public class SMSInterceptBootUpReceiver extends BroadcastReceiver {

	/**
	 * This method is called when the BroadcastReceiver is receiving an Intent
	 *  broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent smsInterceptIntent = new Intent(context, SMSInterceptService.class);
		context.startService(smsInterceptIntent);          
	}
}
