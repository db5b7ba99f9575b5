/*
 * Periodically queries resource usage for a carrier data plan, and watches sent SMS while the
 * service runs. Each onStart stops the service when neither stored plan information nor a carrier
 * plan policy exists. Otherwise it registers one SMS observer and schedules QueryResourceUsageTask
 * on a Timer every queryPeriod minutes. Each timer tick posts the query to the service's Handler.
 * onDestroy runs a last query when plan information exists, then unregisters the observer and
 * cancels the timer. The static resetStartDataBytes flag is passed to the next query and then
 * cleared, and isRunning reports whether the service is active.
 */
package com.veltatia.android.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.sms.SMSSentObserver;
import com.veltatia.android.utils.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceResourceUsageTracker extends Service {
	private static final String TAG = "resource_usage_tracker_service";
	private static Logger logger = Logger
			.getLogger(ServiceResourceUsageTracker.class);
	/**
	 * One-shot request: the next queryResourceUsage passes it on and resets it to false.
	 */
	private static boolean resetStartDataBytes = false;

	private QueryResourceUsageTask queryResourceUsageTask;
	private Timer queryResourceUsageTimer;
	private long queryPeriod; // in minutes
	@Deprecated
	private long resetDay;

	/** Mobile Data Monitoring using Android's Data Usage **/
	private static boolean isRunning = false;

	/** SMS Monitoring */
	private SMSSentObserver smsSentObserver;
	private boolean useSmsObserver = true;

	/**
	 * Created while the service object is constructed, on the thread building it (the main thread
	 * for a service). Posted queries therefore run there.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isRunning = true;
		logger.debug("Service Started");
		APIFactory.setApplicationContext(getApplicationContext());
		// Neither a stored plan nor a carrier plan policy means there is nothing to track.
		if (null == APIFactory.getResourceUsageTrackerStoreAPI().getPlanInformation()
				&& null == APIFactory.getPolicyApi().getCarriePlanPolicy()) {
			stopSelf();
		} else {
			if (useSmsObserver) {
				if (smsSentObserver == null) {
					ContentResolver contentResolver = getContentResolver();
					smsSentObserver = new SMSSentObserver(new Handler());
					smsSentObserver.setContext(this);
					contentResolver.registerContentObserver(
							Uri.parse("content://sms"), true, smsSentObserver);
				}
			}

			queryPeriod = APIFactory.getResourceUsageMonitorAPI()
					.getQueryPeriod();
			resetDay = APIFactory.getResourceUsageMonitorAPI().getResetDay();

			queryResourceUsageTimer = new Timer();
			queryResourceUsageTask = new QueryResourceUsageTask();
			// Example: a period of 15 minutes gives 900000 ms. The first run has no delay.
			// Timer.schedule rejects a period of 0 or less with IllegalArgumentException.
			queryResourceUsageTimer.schedule(queryResourceUsageTask, 0,
					queryPeriod * 60 * 1000);
		}
	}

	@Override
	public void onDestroy() {
		APIFactory.setApplicationContext(getApplicationContext());
		// A final query records usage before the timer and observer are torn down.
		if (null != APIFactory.getResourceUsageTrackerStoreAPI().getPlanInformation()) {
			queryResourceUsage();
		}
		super.onDestroy();
		isRunning = false;

		if (useSmsObserver) {
			if (smsSentObserver != null) {
				ContentResolver contentResolver = getContentResolver();
				contentResolver.unregisterContentObserver(smsSentObserver);
			}
		}

		if (queryResourceUsageTimer != null) {
			queryResourceUsageTimer.cancel();
			queryResourceUsageTimer = null;
		}

		queryResourceUsageTask = null;
		logger.debug("Service Stopped");
	}

	public static void setResetStartDataBytes(boolean resetStartDataBytes) {
		ServiceResourceUsageTracker.resetStartDataBytes = resetStartDataBytes;
	}

	private void queryResourceUsage() {
		APIFactory.setApplicationContext(getApplicationContext());
		APIFactory.getResourceUsageMonitorAPI().query(
				resetStartDataBytes);
		// Cleared right after use, so one reset request affects exactly one query.
		resetStartDataBytes = false;
	}

	private class QueryResourceUsageTask extends TimerTask {
		/**
		 * Reads the start date, then runs the query on the thread that owns the handler.
		 */
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Date startDate = new Date(APIFactory
						.getResourceUsageMonitorAPI().getStartDate());

				queryResourceUsage();
			}
		};

		@Override
		public void run() {
			// run the query on the service's handler thread
			handler.post(runnable);
		}
	}

	/** End Mobile Data Monitoring using Android's Data Usage **/

	public static boolean isRunning() {
		return isRunning;
	}
}
