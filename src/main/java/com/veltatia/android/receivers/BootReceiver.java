/*
 * Resumes device management after boot. An enrolled device immediately starts the policy, boot,
 * SMS intercept, usage tracking and server URL update services. An unenrolled device in
 * auto-enroll mode instead runs AutoEnrollmentTask on a new thread. The two handlers can loop:
 * auto-enrollment message 2 launches broadcast server discovery, and discovery message 2 launches
 * auto-enrollment again. Auto-enrollment message 3 marks the device registered, starts the
 * services and begins a sync.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.service.ServiceResourceUsageTracker;
import com.veltatia.android.smsintercept.android.SMSInterceptService;
import com.veltatia.android.tasks.AutoEnrollmentTask;
import com.veltatia.android.tasks.BroadcastDiscoverServerTask;
import com.veltatia.android.utils.Logger;

/**
 * This class enables the AutoEnrollment feature after device reboot
 */
public class BootReceiver extends BroadcastReceiver
{
	private static Logger mLogger = Logger.getLogger(BootReceiver.class);
	/**
	 * Set in onReceive and read later by the handlers and performPostEnrollmentInitialization; it
	 * stays null until a broadcast arrives.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mContext = context;

		if(APIFactory.getPhoneApi().isRegistered()) {
			performPostEnrollmentInitialization();
		} else if(!APIFactory.getPhoneApi().isRegistered() && AutoEnrollmentTask.isAutoEnrollMode()) {
			// Start the AutoEnrollmentTask
			new Thread(new AutoEnrollmentTask(autoEnrollmentTaskHandler)).start();
		}
	}

	// The following member is used to handle the auto-enrollment progress messages
	Handler autoEnrollmentTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			// Message codes sent by AutoEnrollmentTask; any value other than 0 to 4 matches no
			// case and is ignored.
			switch(msg.what)
			{
				case AutoEnrollmentTask.MSG_NOT_ENABLED:
					mLogger.info("Auto-Enrollment not enabled");
					break;

				case AutoEnrollmentTask.MSG_CONFIG_READ:
					mLogger.info("Auto-Enrollment configuraton read");
					break;

				case AutoEnrollmentTask.MSG_ENROLLMENT_SUCCESS:
					mLogger.info("Auto-Enrollment success");
					// Set the proper prefs to indicate we're registered and that we don't
					// need to accept the EULA.
					APIFactory.getPropertyStoreApi().setItem("Registered", "1");
					APIFactory.getPropertyStoreApi().setItem("Regisration.EULA.ACCEPTED", "1");
					performPostEnrollmentInitialization();

					// The sync API receives the context saved by onReceive before sync() is
					// called, so these two calls must stay in this order.
					APIFactory.getSyncAPI().setContext(mContext);
					mLogger.info(String.format("onAutoEnrollmentCompleted: starting sync"));
					APIFactory.getSyncAPI().sync();
					break;

				case AutoEnrollmentTask.MSG_ENROLLMENT_FAILURE:
					mLogger.info("Auto-Enrollment failure");
					break;

				case AutoEnrollmentTask.MSG_START_DISCOVERY:
					mLogger.info("Auto-Enrollment start discovery");
					// Discovery runs on its own thread and reports back through
					// broadcastDiscoverServerTaskHandler, whose success case starts
					// AutoEnrollmentTask again.
					new Thread(new BroadcastDiscoverServerTask(broadcastDiscoverServerTaskHandler)).start();
					break;
			}
		}
	};

	// The following member is used to handle the broadcast discovery progress messages
	Handler broadcastDiscoverServerTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			// Message codes sent by BroadcastDiscoverServerTask; values other than 0 to 3 are
			// ignored.
			switch(msg.what)
			{
				case BroadcastDiscoverServerTask.MSG_NOT_ENABLED:
					mLogger.info("Broadcast discovery not enabled");
					break;

				case BroadcastDiscoverServerTask.MSG_PERFORM_UNENROLL:
					mLogger.info("Auto-Enrollment need to un-enroll from previous server");
					// Unenrolls with the application context rather than mContext, so this step
					// does not depend on the field having been set.
					FlavorHelper.performUnenroll(AvalancheApplication.getAppContext());
					break;

				case BroadcastDiscoverServerTask.MSG_DISCOVERY_SUCCESS:
					mLogger.info("Broadcast discovery success");
					// Auto-enrollment is retried with the same handler, so another code 2 from it
					// would start discovery again.
					new Thread(new AutoEnrollmentTask(autoEnrollmentTaskHandler)).start();
					break;

				case BroadcastDiscoverServerTask.MSG_DISCOVERY_FAILURE:
					mLogger.info("Broadcast discovery failure");
					break;
			}
		}
	};

	/**
	 * Starts each service with a fresh explicit Intent. It returns false and starts nothing when
	 * mContext is null; both callers ignore the result.
	 */
	private boolean performPostEnrollmentInitialization() {
		boolean result = true;

		mLogger.info(String.format("performPostEnrollmentInitialization(): %s", mContext));

		if (mContext != null) {
			// Start policy enforcement service.
			mLogger.info("Starting policy enforcement service...");
			Intent intent = new Intent(mContext, PolicyEnforcementService.class);
			mContext.startService(intent);

			mLogger.info("Starting ServiceBoot service...");
			intent = new Intent(mContext, ServiceBoot.class);
			mContext.startService(intent);

			mLogger.info("Starting SMS intercept service...");
			intent = new Intent(mContext, SMSInterceptService.class);
			mContext.startService(intent);

			// Start UsageTracker service
			mLogger.info("Starting Usage Tracker service...");
			// Set this to true so that data stats are reset to the current value returned from TrafficStats.
			ServiceResourceUsageTracker.setResetStartDataBytes(true);
			intent = new Intent(mContext, ServiceResourceUsageTracker.class);
			mContext.startService(intent);

			// Start ServerUrlUpdateService
			mLogger.info("Starting ServerUrlUpdateService...");
			intent = new Intent(mContext, ServerUrlUpdateService.class);
			mContext.startService(intent);
		}
		else
		{
			result = false;
		}

		return result;
	}
}
