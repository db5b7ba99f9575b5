package com.veltatia.android.smsintercept.android;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.veltatia.android.DeviceAdmin;
import com.veltatia.android.FlavorHelper;
import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * Service that performs device administration actions (passcode removal, lock,
 * unlock, wipe) and holds the SMS processors and policies.
 */
public class SMSInterceptService extends Service {
	
	static DevicePolicyManager  mDevicePolicyManager = null;
	static ComponentName 		mDeviceAdmin         = null;
	
	static SMSInterceptService	mSMSInterceptService = null;

	static HashMap mProcessorMap			  	     = null;
	static HashMap mSMSPolicies       				 = null;
	
	static String mApplicationDirectory			     = null;
	
	static KeyguardManager.KeyguardLock mKeyguardLock= null;
	static PowerManager mPowerManager 		 = null;

	/**
	 * Bind to service
	 * @param intent
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Obtain the device policy and power services.
	 */
	@Override
	public void onCreate() {
		mSMSInterceptService = this;

		mDevicePolicyManager = (DevicePolicyManager)	 	
				getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdmin = new ComponentName(this,
				DeviceAdmin.class);
		
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); 
	}	
	
	/**
	 * Attempt to remove the passcode from the device
	 */
	public static void removePasscode() {
		boolean active = mDevicePolicyManager.isAdminActive(mDeviceAdmin);
		if (active) {
			mDevicePolicyManager.setPasswordMinimumLength(mDeviceAdmin, 0);
			mDevicePolicyManager.setPasswordQuality(mDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			
			boolean result = mDevicePolicyManager.resetPassword("",0);

			if(result) {
			  PowerManager.WakeLock wl = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "bright");
			  wl.acquire();
			  	
			  boolean sufficient = mDevicePolicyManager.isActivePasswordSufficient();
			  
			  APIFactory.getPolicyEnforcement().enforcePasscodePolicies();
			  
			        if(mDevicePolicyManager.isActivePasswordSufficient() && sufficient == false) {
			        	Intent intentUpdatePassword = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
			        	intentUpdatePassword.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						NotificationManager nm = (NotificationManager) mSMSInterceptService
							.getSystemService(Context.NOTIFICATION_SERVICE);
						if(nm != null) {
							PendingIntent contentIntent = PendingIntent.getActivity(mSMSInterceptService, 0, intentUpdatePassword, 0);
								
							mSMSInterceptService.getString(R.string.app_name);
							CharSequence message = mSMSInterceptService.getString(R.string.passcode_enforcement);
							String tickerText = mSMSInterceptService.getString(R.string.set_passcode);
							
							Notification notif = Utils.createNotification(mSMSInterceptService,
									message, System.currentTimeMillis(), tickerText,
									contentIntent);
	
					        notif.flags = Notification.FLAG_AUTO_CANCEL;
							nm.notify("SMSInterceptService", 199, notif);
						}
			        }
			  // the screen is awake; let it time out as usual again
			  wl.release();

			}
			
		}
	}
	
	/**
	 * Lock the device to force the user to enter the passcode
	 */
	public static void forceLock() {
		boolean active = mDevicePolicyManager.isAdminActive(mDeviceAdmin);
		if (active) {
			//
			// Lock the screen
			//
			if(mKeyguardLock != null)
				mKeyguardLock.reenableKeyguard();
			mDevicePolicyManager.lockNow();
			
		}		
	}
	
	/**
	 * Unlock the device for I.T. purposes
	 */
	public static void forceUnlock() {
		KeyguardManager km = (KeyguardManager)mSMSInterceptService.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyLock =  km.newKeyguardLock(Context.KEYGUARD_SERVICE);
		keyLock.disableKeyguard(); 
		mKeyguardLock = keyLock;
	}
	
	/**
	 * Handle a reboot request by locking the device
	 */
	public static void reboot() {
		PowerManager powerManager = (PowerManager) mSMSInterceptService.getSystemService(Context.POWER_SERVICE); 
		
		forceLock();
	}
	
	/**
	 * Clear data to perform a handheld device wipe, should the device be lost or stolen.
	 */
	public static void remoteWipe() {
		boolean active = mDevicePolicyManager.isAdminActive(mDeviceAdmin);
		if (active) {
		    Thread thrd = new Thread() {
		    	  @Override
		    	  public void run() {
		    			try { 
		    				Thread.sleep(1000); 
		    			}
		    			catch (InterruptedException e) {}

		    			FlavorHelper.performWipe(mSMSInterceptService.getApplicationContext());
		    	  	}
		    }; 
		    thrd.start();
		}		
	}
	
	/**
	 * Get the processor map
	 * @return
	 */
	public static HashMap getProcessorMap() {
		return mProcessorMap;
	}
	
	/**
	 * Set the processor map
	 * @param processorMap
	 */
	public static void setProcessorMap(HashMap processorMap) {
		mProcessorMap = processorMap;
	}
	
	/**
	 * Set the application directory
	 * @param sApplicationDirectory
	 */
	public static void setApplicationDirectory(String sApplicationDirectory) {
		mApplicationDirectory = sApplicationDirectory;
	}	
	
	/**
	 * Get the application directory
	 * @return
	 */
	public static String getApplicationDirectory() {
		return mApplicationDirectory;
	}	
	
	/**
	 * Allow internal access to policies
	 * @param newSMSPolicies
	 */
	public static void setSMSPolicies(HashMap newSMSPolicies) {
		mSMSPolicies = newSMSPolicies;
	}
	
	/**
	 * Allow internal access to policies
	 * @return
	 */
	public static HashMap getSMSPolicies() {
		return mSMSPolicies;
	}
	
	/**
	 * Allow internal access to policies
	 * @param sName
	 * @return
	 */
	public static Object getSMSPolicy(String sName) {
		Object oSMSPolicy = null;
		if(mSMSPolicies != null)
			oSMSPolicy = mSMSPolicies.get(sName);
		return oSMSPolicy;
	}	
	
	/**
	 * This method is safe to use on devices with or without a 
	 * removable SD card.
	 * 
	 * @param sFileName
	 * @param iMode
	 * @return FileOutputStream
	 * @throws FileNotFoundException
	 */
	public static FileOutputStream smsOpenFileOutput(String sFileName, int iMode) 
		throws FileNotFoundException {
		FileOutputStream fos = null;
		if(mSMSInterceptService != null) {
			fos = mSMSInterceptService.openFileOutput(sFileName, iMode);
		}
		return fos;
	}
	
	/**
	 * Return a reference to this service
	 * @return
	 */
	public static SMSInterceptService getThis() {
		return mSMSInterceptService;
	}

	/**
	 * Save the exception in a local file
	 * @param sErrorMessage
	 */
	public static void logError(String sErrorMessage) {
		String sFileName = "SMSIntercept_ErrorLog.txt";
		OutputStreamWriter out = null;
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File storageDirectory = Environment.getExternalStorageDirectory();
			    File fileToWrite = new File(storageDirectory.getAbsoluteFile()  + "/" + sFileName);
			    if(!fileToWrite.exists()) {
			    	fileToWrite.createNewFile();
			    }
			    
			    FileOutputStream fos = new FileOutputStream(fileToWrite, true);
			    out = new OutputStreamWriter(fos);
			    out.write(sErrorMessage + "\n\n");
			}
		} catch(Exception ex) {
		} finally {
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
}
