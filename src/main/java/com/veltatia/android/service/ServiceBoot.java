/*
 * Main background service of a registered device. onCreate wires sync, secure-socket mode,
 * screen-state receivers, the MAM thread and the SDS client, then triggers a sync. Each start
 * checks registration first: an unregistered device stops the service. A registered one has one
 * ANS socket round run on the single-thread executor and gets a repeating five-minute wake-up
 * alarm. ScreenReceiver stops the MAM thread when the screen turns off and starts it when the
 * screen turns on. onDestroy unregisters both receivers, stops the MAM thread and sets the
 * destroyed flag, which bound clients can read through ServiceBinder.
 */
package com.veltatia.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.receivers.ANSRecurringAlarmReceiver;
import com.veltatia.android.receivers.ANSScreenChangeReceiver;
import com.veltatia.android.threads.MamThread;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.Utils;

import java.io.File;
import java.util.List;

public class ServiceBoot extends Service
{
    private static Logger logger = Logger.getLogger(ServiceBoot.class);

    private boolean isDestroyed;
    private ANSScreenChangeReceiver ansReceiver;
    private Looper serviceLooper;
    private NotificationManager nm;
	private ScreenReceiver screenReceiver;
    /**
     * Hands bound clients this same instance, so they can call isDestroyed.
     */
    private final IBinder mBinder = new ServiceBinder();

    @Override
	public void onCreate()
	{
		super.onCreate();
		APIFactory.getSyncAPI().setContext(this);

		HandlerThread thread = new HandlerThread("UpdateNowHandler");
		thread.start();
		// Decided once per service creation; the marker file is not checked again on later starts.
		boolean insecureMode = checkIfANSInsecureSSLMode();
		APIFactory.getANSSocketSerialExecutor().setSSLInsecureMode(insecureMode);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		ansReceiver = new ANSScreenChangeReceiver();
		// Both this receiver and ScreenReceiver listen for the same screen on/off actions. Each
		// must be unregistered in onDestroy.
		registerReceiver(ansReceiver, filter);
		isDestroyed = false;
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Started unconditionally at creation; from then on ScreenReceiver follows the screen
		// state.
		MamThread.startMamThread(this);
		
		IntentFilter regfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		regfilter.addAction(Intent.ACTION_SCREEN_OFF);

		screenReceiver = new ScreenReceiver(this);
	    registerReceiver(screenReceiver, regfilter);
		
		// The SDS client is initialised with the stored server address before the sync below runs.
		APIFactory.getSDSAPIClient().init(APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address"));
		APIFactory.getSyncAPI().sync();
	}

    @Override
    public void onStart(final Intent intent, final int startId)
    {
        super.onStart(intent, startId);
        logger.info("SERVICE STARTED");

        // Checked on every start. Stopping here still runs onDestroy, which unregisters the
        // receivers that onCreate registered.
        boolean registered = APIFactory.getPhoneApi().isRegistered();
        if (!registered)
        {
            logger.info("SERVICE STOPPED - DEVICE NOT REGISTERED");
            this.stopSelf();
            return;
        }

		// Runs off the calling thread. Rounds queued by repeated starts run one at a time on the
		// single-thread executor.
		APIFactory.getSingleThreadExecutor().execute(new Runnable(){
			@Override
			public void run() {
				APIFactory.getANSSocketSerialExecutor().executeOne(ServiceBoot.this);
			}
		});

		startANSRecurringWakeup();
    }

    private void startANSRecurringWakeup()
    {
        boolean useANS = APIFactory.useANS();
        boolean registered = APIFactory.isRegistered();
        if (useANS && registered)
        {
            Intent intentWakeup = new Intent(this, ANSRecurringAlarmReceiver.class);
            PendingIntent wakeupAlarmIntent =
                    PendingIntent.getBroadcast(this, 0, intentWakeup, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            // 5 * 60 * 1000 = 300000 ms. The first trigger is the current time, and
            // setInexactRepeating lets the system shift delivery to batch alarms.
            long repeatInterval = 5 * 60 * 1000;
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), repeatInterval, wakeupAlarmIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
			unregisterReceiver(ansReceiver);
			unregisterReceiver(screenReceiver);
			MamThread.stopMamThread();

			// Set after the receivers are unregistered and the MAM thread is stopped, just before
			// the framework teardown.
			this.setDestroyed(true);
			logger.debug("Service Destroy");
			super.onDestroy();
    }

    public boolean isDestroyed() 
	{
        return isDestroyed;
    }

    public void setDestroyed(boolean isDestroyed)
	{
        this.isDestroyed = isDestroyed;
    }

    public class ServiceBinder extends Binder
    {
        public ServiceBoot getService()
        {
            return ServiceBoot.this;
        }
    }

	public class ScreenReceiver extends BroadcastReceiver 
	{
		private ServiceBoot service = null;
		/**
		 * Keeps the ServiceBoot that onReceive passes to MamThread.startMamThread when the screen
		 * turns on.
		 */
		private ScreenReceiver() 
		{
		}
		
		public ScreenReceiver(ServiceBoot theService) 
		{
			this.service = theService;
		}
		  
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Only the two registered screen actions arrive here, so getAction is not null.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				MamThread.stopMamThread();
			} 
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				MamThread.startMamThread(service);
	        }
		}
	}

	/**
	 * Posts a setup notification for each WPA/WPA2 Enterprise Wi-Fi policy whose username or
	 * password property is present but has no usable value.
	 */
	private void handleWiFiPolicy()
	{
		List<IPolicy> policies = APIFactory.getPolicyApi().getWifiPolicies("WPA/WPA2 Enterprise");
		for(IPolicy policy:policies)
		{
			Property identity = policy.getProperty("policy.wifi.username");
			Property password = policy.getProperty("policy.wifi.password");
			policy.getId().intValue();
			boolean bGetEAPAuthentication=false;
			if (identity != null)
			{
				String sIdentity = identity.getValue();
				// Example: a value of "", null or "anyType" (in any case) triggers the
				// notification. A policy without the property at all does not.
				if (sIdentity == null || sIdentity.equalsIgnoreCase("") || sIdentity.equalsIgnoreCase("anyType"))
					bGetEAPAuthentication = true;
			}
			if (password != null)
			{
				String sPassword = password.getValue();
				if (sPassword == null || sPassword.equalsIgnoreCase("") || sPassword.equalsIgnoreCase("anyType"))
					bGetEAPAuthentication = true;
			}

			if (bGetEAPAuthentication)
			{
				Context context = getApplicationContext();
				if (null != context) 
				{
					Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
					CharSequence from = getString(R.string.app_name);
					String message = context.getString(R.string.wifi_setup);
					Notification notif = Utils.createNotification(context, from, System.currentTimeMillis(), message, contentIntent);
					notif.flags = Notification.FLAG_AUTO_CANCEL;

					// Tag "ServiceBoot" with id 98: several matching policies replace one
					// notification rather than stacking. The passcode notice uses id 99, so both
					// can show together.
					nm.notify("ServiceBoot", 98, notif );
				}
			}
		}
	}

	@Deprecated
	private void handlePasscodePolicy() 
	{
		// Notifies the user when the current device passcode does not meet the active device-admin
		// password policy.
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		if (devicePolicyManager != null)
		{
			boolean isPasscodePolicySatisfied = devicePolicyManager.isActivePasswordSufficient();
			Context context = getApplicationContext();
					//if the device passcode does not satisfy the active policy.
			if (!isPasscodePolicySatisfied && nm != null && context != null) 
			{
				//show notification
				Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
				CharSequence from = getString(R.string.app_name);
				String message = getString(R.string.passcode_enforcement);
				Notification notif = Utils.createNotification(context, from, System.currentTimeMillis(), message, contentIntent);
				notif.flags = Notification.FLAG_AUTO_CANCEL;
	
				// Same tag as the Wi-Fi notice but id 99, so neither replaces the other.
				nm.notify("ServiceBoot", 99, notif);
			}
		}
	}
	
    /**
     * Returns true only for a debuggable build whose public Downloads folder holds a file named
     * ans.apk. Every other case returns false and keeps normal SSL mode.
     */
    private boolean checkIfANSInsecureSSLMode() 
	{
        // the marker is a developer's: a release build keeps checking the certificate
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
            return false;
        }
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null || !downloadsDir.exists())
        {
            logger.debug("Did not find ANS marker file");
            return false;
        }
        logger.debug("Found download folder");
        String path = downloadsDir.getPath();
        // The marker is matched by name only; its contents are never read.
        File markerFile = new File(path + "/" + "ans.apk");
        if (markerFile != null && markerFile.exists())
        {
            logger.debug("Found ANS marker file");
            return true;
        }
        else
        {
            logger.debug("Did not find ANS marker file");
            return false;
        }
    }
}
