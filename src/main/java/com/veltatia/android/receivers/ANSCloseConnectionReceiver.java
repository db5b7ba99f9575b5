/*
 * Runs when the delayed close alarm set on screen-off fires, and decides on the shared
 * single-thread executor whether to end or restore the ANS socket connection. If the screen is
 * still off, the connection is stopped and cleared. If the screen is on and the socket status is
 * neither connected nor started, a new connection attempt starts. Otherwise the receiver only logs.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.veltatia.android.HomeHelper;
import com.veltatia.android.ans.AbstractPrioritizedANSSocketThread;
import com.veltatia.android.api.APIFactory;

public class ANSCloseConnectionReceiver extends BroadcastReceiver
{
	private static final String LOG_KEY = ANSCloseConnectionReceiver.class.getName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (APIFactory.useANS()) {
			Log.i(LOG_KEY, "Wakeup due to delayed user leave");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Screen state is read on the receiver thread and captured as final, so the background
			// task acts on the state at broadcast time rather than when it later runs.
			final boolean isScreenOn = pm.isScreenOn();
			APIFactory.getSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					if (!isScreenOn) {
						Log.d(LOG_KEY,
								"Screen is off, ok to stop connection if connection present");
						APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
					} else {
						int status = APIFactory.getANSSocketSerialExecutor().getStatus();
						if (status != AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_CONNECTED
								&& status != AbstractPrioritizedANSSocketThread.ANS_CONN_STATUS_STARTED) {
							Log.d(LOG_KEY, "Screen is on, but not connected. Try to create persistent connection");
							APIFactory.getANSSocketSerialExecutor().executeOne(context);
						} else {
							Log.d(LOG_KEY,String.format("Screen is on and connected to ANS. Do nothing, status: %s", HomeHelper.getStatusText(status)));
						}
					}
				}
			});
		}
	}
};
