/*
 * Handles the recurring ANS alarm by handing a pulse check to the shared single-thread executor,
 * so onReceive returns at once; nothing happens when useANS() is false.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltatia.android.api.APIFactory;

public class ANSRecurringAlarmReceiver extends BroadcastReceiver
{
	private static final String LOG_KEY = ANSRecurringAlarmReceiver.class.getName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (APIFactory.useANS()) {
			Log.i(LOG_KEY, "Wakeup alarm for ANS pulse check");
			APIFactory.getSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					APIFactory.getANSSocketSerialExecutor().checkForPulse(context);
				}
			});
		}
	}
};
