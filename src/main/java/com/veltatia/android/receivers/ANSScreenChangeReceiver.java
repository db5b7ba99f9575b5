/*
 * Follows screen-on and screen-off broadcasts to manage the ANS persistent connection on the
 * shared single-thread executor. Screen-on starts a connection attempt unless the socket status is
 * connected or started. Screen-off while connected or started does not close anything at once.
 * Instead it schedules ANSCloseConnectionReceiver to decide two minutes later.
 */
package com.veltatia.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltatia.android.HomeHelper;
import com.veltatia.android.ans.AbstractPrioritizedANSSocketThread;
import com.veltatia.android.api.APIFactory;

public class ANSScreenChangeReceiver extends BroadcastReceiver
{
	private static final String LOG_KEY = ANSScreenChangeReceiver.class.getName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (APIFactory.useANS()) {
			APIFactory.getSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Status is read once before branching, so both screen actions test the same
					// value.
					int status = APIFactory.getANSSocketSerialExecutor().getStatus();
					if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						Log.i(LOG_KEY, "Wakeup due to user arrival");
						if (status != AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED
								&& status != AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED) {
							Log.d(LOG_KEY, "Attempting persistent connection");
							APIFactory.getANSSocketSerialExecutor().executeOne(context);
						}
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						if (status != AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED
								&& status != AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED) {
							Log.i(LOG_KEY, String.format("Wakeup due to user leave. Not connected, nothing to do, status %s",
									HomeHelper.getStatusText(status)));
						} else {
							Log.i(LOG_KEY, "Wakeup due to user leave. Setting timer for later closing of persistent connection");
							Intent intentWakeup = new Intent(context, ANSCloseConnectionReceiver.class);
							// Request code 0 with FLAG_CANCEL_CURRENT replaces any pending close
							// alarm, so repeated screen-off events keep only the latest deadline.
							PendingIntent closeAlarmIntent = PendingIntent.getBroadcast(context, 0, intentWakeup,
									PendingIntent.FLAG_CANCEL_CURRENT);
							AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							// For example, a currentTimeMillis of 1000000 gives a wakeup at
							// 1120000, which is 120000 ms later. RTC_WAKEUP wakes the device for
							// it.
							long timeToWakeup = System.currentTimeMillis() + (2 * 60 * 1000); // Do it after 2 minutes
							alarm.set(AlarmManager.RTC_WAKEUP, timeToWakeup, closeAlarmIntent);
						}
					}
				}
			});
		}
	}
};
