/*
 * Reacts to connectivity changes by rebuilding or dropping the ANS persistent connection on the
 * shared single-thread executor. With a connected active network and no connection already
 * started, it restarts the connection when the screen is on and only stops it when the screen is
 * off. Separately, a broadcast flagged with no connectivity always stops and clears the
 * connection.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.veltatia.android.api.APIFactory;

public class ANSNetworkConnectivityReceiver extends BroadcastReceiver
{
	private static final String LOG_KEY = ANSNetworkConnectivityReceiver.class.getName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (APIFactory.useANS()) {
			Log.i(LOG_KEY, "Wakeup due to network connectivity change");
			APIFactory.getSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					ConnectivityManager connmgr = (ConnectivityManager)
							context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = connmgr.getActiveNetworkInfo();
					if (ni != null && ni.isConnected()) {
						Log.d(LOG_KEY, "Connected to network:" + ni.getTypeName());
						if (!APIFactory.getANSSocketSerialExecutor().isStartedConnection()) {
							PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
							final boolean isScreenOn = pm.isScreenOn();
							if (isScreenOn) {
								Log.d(LOG_KEY, "Screen is on, rebuild persistent connection");
								// Stopping and clearing before executeOne makes the new attempt
								// start from a cleared executor instead of running beside whatever
								// it held before.
								APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
								APIFactory.getANSSocketSerialExecutor().executeOne(context);
							} else {
								Log.d(LOG_KEY, "Screen is off, breaking persistent connection, if present");
								APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
							}
						} else {
							Log.d(LOG_KEY, "Existing connection initiated connection. Do nothing to persistent connection");
						}
					}
					// This check runs after the network branch, not instead of it.
					// EXTRA_NO_CONNECTIVITY defaults to false when absent, so only an explicit
					// flag drops the connection here.
					if(intent.getExtras() != null
							&& intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
							Boolean.FALSE)) {
						Log.d(LOG_KEY, "Not connected to any network");
						APIFactory.getANSSocketSerialExecutor().stopAndClear(true);
					}
				}
			});
		}
	}
};
