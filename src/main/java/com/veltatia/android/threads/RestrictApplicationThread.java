package com.veltatia.android.threads;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.veltatia.android.PolicyEnforcementAppBlocked;
import com.veltatia.android.PolicyEnforcementSetPasscode;
import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.VersionComparator;
import com.veltatia.android.policyenforcement.api.impl.AbstractSecurityPolicyEnforcement;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.StatManagerHelper;

import java.util.List;

public class RestrictApplicationThread extends Thread {
	private static Logger logger = Logger.getLogger(RestrictApplicationThread.class);

	private transient boolean shouldStop;
	private Context mContext = null;
	private boolean startTiming = false;
	private int openSettingsAppTimeWindowCounter = 0;
	//Default package name
	private String lastTopActivityPackageName = "com.android.veltatia";
	private static int SLEEP_BLOCK_APP = 3000;// 3s
	private static int SLEEP_KIOSK = 1000;

	public void initialize(Context context) {
		mContext = context;
	}

	public void stopThread() {
		shouldStop = true;
		interrupt();
	}

	public void run() {
		shouldStop = false;
		boolean isKioskMode = false;
		//Prepare a looper for this thread
		Looper.prepare();
		try {
			while (!shouldStop) {
				if(StatManagerHelper.needPermissionForBlocking(mContext) == true){
					sleep(SLEEP_KIOSK);
					continue;
				}

				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				String topActivityPackageName = null;
				topActivityPackageName = StatManagerHelper.getTopPackageName(mContext);
				if(topActivityPackageName.length() == 0)
				{
					//If we can't get top package name, use last top package name
					topActivityPackageName = lastTopActivityPackageName;
				}
				else
				{
					//Update last top package name
					lastTopActivityPackageName = topActivityPackageName;
				}

				/*
				 *	Kiosk white app and black app block
				 */
				//take whatever action for kiosk mode
				String kioskPackageName = PolicyEnforcementService.getInstance().getKioskPackage();
				boolean kioskModeCheck = PolicyEnforcementService.getInstance().isKioskMode();
				// if there is a kiosk policy set or kiosk mode, proceed
				if ( (kioskPackageName != null && kioskPackageName.length() >0 ) || ( kioskModeCheck != isKioskMode) ) {
					if ( kioskModeCheck != isKioskMode ) {
						logger.debug("New kiosk mode state detected.");
					}
					isKioskMode = kioskModeCheck;
					implementKioskMode(topActivityPackageName, am);
					sleep(SLEEP_KIOSK);
					continue;
				}

				/*
				 *	Restricted white app and black app block
				 */
				// check for app black list
				boolean topActivityRestricted = PolicyEnforcementService.getInstance().hasRestrictedApp(topActivityPackageName);
				String settingsAppIdentifier = "com.android.settings";
				if ( topActivityRestricted) {
					if (!topActivityPackageName.equals(settingsAppIdentifier)) {
						blockApplications(null, null);
					} else {
						if (!AbstractSecurityPolicyEnforcement.needOpenSettingsApp) {
							blockApplications(null, null);
							resetTimer();
						} else {
							if (!startTiming) {
								openSettingsAppTimeWindowCounter = 0;
								startTiming = true;
							}
						}
					}
					// check for web black list
				} else if (PolicyEnforcementService.getInstance().hasRestrictedWebApp(topActivityPackageName)) {
					blockApplications("WEB", mContext.getResources().getString(R.string.restrict_application_web_toast));
					// check for Mail black list
				} else if (PolicyEnforcementService.getInstance().hasRestrictedMailApp(topActivityPackageName)) {
					blockApplications("MAIL", mContext.getResources().getString(R.string.restrict_application_email_toast));
				}

				//if the password isn't sufficient and no passcode is being set, go to "set passcode" activity
				if (!topActivityRestricted) {
					Context context = APIFactory.getApplicationContext();
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					boolean passwordSufficient = dpm.isActivePasswordSufficient();
					if(passwordSufficient == false)
					{			
						String topActivityName = StatManagerHelper.getTopActivityName(mContext);
						boolean needSetPasscode = false;
						//if the settings app is the top app, we will skip set passcode dialog view.
						if (VersionComparator.isGreaterOrEqual(Build.VERSION.RELEASE, "5.0"))
						{							
							if((topActivityName.length() > 0) && (topActivityName.indexOf("com.android.settings") == -1))
							{
								needSetPasscode = true;
							}
						}
						else
						{						
							if((topActivityName.indexOf("settings.ChooseLockGeneric") == -1) 
									&& (topActivityName.indexOf("settings.ChooseLockPassword") == -1)){
								needSetPasscode = true;
							}
						}
						if(needSetPasscode){				
							Intent systemPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
							PackageManager pm = mContext.getPackageManager();
							ComponentName newPasswordName = systemPasswordIntent.resolveActivity(pm);
							if(newPasswordName != null){
								Intent newPasswordIntent = new Intent(mContext, PolicyEnforcementSetPasscode.class);
								String CUSTOM_ACTION = "android.intent.action.SETPASSCODE";
								newPasswordIntent.setAction(CUSTOM_ACTION);
								newPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(newPasswordIntent);
							}
						}
					}
					else{
						NotificationManager myNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						if (myNotificationManager != null)
							myNotificationManager.cancel(990);
					}
				}

				if (topActivityPackageName.equals(settingsAppIdentifier) && !topActivityRestricted) {
					// reset open settings app restriction
					resetTimer();
				}

				if (startTiming == true) {
					openSettingsAppTimeWindowCounter++;

					Context context = APIFactory.getApplicationContext();
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					// if the password is sufficient, we consider that user has activated password lock.
					// else we check whether the time is exceeded.
					if (dpm.isActivePasswordSufficient()
							|| openSettingsAppTimeWindowCounter >= (AbstractSecurityPolicyEnforcement.timeWindowInterval * 60)) {
						AbstractSecurityPolicyEnforcement.needOpenSettingsApp = false;
						resetTimer();
					}
				}
				sleep(SLEEP_BLOCK_APP);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		Looper.loop();
	}

	private void blockApplications(String restrictionType, String stringLookupMsg) {
		logger.debug(String.format("Blocking app: %s, %s", restrictionType, stringLookupMsg));
		Intent intent = new Intent(mContext, PolicyEnforcementAppBlocked.class);			
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (restrictionType != null && stringLookupMsg != null) {
			// Pass the restriction message to the activity
			Bundle b = new Bundle();
			b.putString(restrictionType, stringLookupMsg);
			intent.putExtras(b);
		}

		mContext.startActivity(intent);
	}

	private void resetTimer() {
		openSettingsAppTimeWindowCounter = 0;
		startTiming = false;
	}
	private void implementKioskMode(String topActivityPackageName, ActivityManager am) throws PackageManager.NameNotFoundException {		
		// Get current kiosk state
		String kioskPackageName = PolicyEnforcementService.getInstance().getKioskPackage();
		boolean topActivityKiosk = PolicyEnforcementService.getInstance().isInKioskModeWhiteApp( topActivityPackageName );
		String thisAppPackageName = mContext.getPackageName();
		boolean appIsInstalled = isAppInstalled(kioskPackageName);
		boolean kioskAppRunning = appIsInstalled ? checkIfAppIsRunning( kioskPackageName, am ) : false;
		boolean isKioskMode = PolicyEnforcementService.getInstance().isKioskMode();

		if ( PolicyEnforcementService.getInstance().isOverrideCancel() ) {
			// we have a current kiosk policy and one of the apps is now launching and is in the white list, because
			// the exit kiosk middle button kicked it off
			if ( appIsInstalled ) {
				launchApplication(kioskPackageName);
			} else {
				launchApplication(thisAppPackageName);
			}
			// clear the overridecancel flag
			PolicyEnforcementService.getInstance().setOverrideCancel(false);
		} else if ( !isKioskMode && !topActivityKiosk ) {
			// if we can see the icon showing, get rid of it
			PolicyEnforcementService.getInstance().hideKioskEscButton();
		} else {
			if ( isKioskMode || !topActivityKiosk ) {
				// make sure kiosk mode is set
				PolicyEnforcementService.getInstance().setKioskMode(true);
			}
			// are we in the launcher?
			if ( topActivityPackageName.equalsIgnoreCase("com.android.launcher")
					|| topActivityPackageName.equalsIgnoreCase("com.sec.android.app.launcher") ) { //Check launcher

				// if yes, and there is a kiosk app, launch it
				if ( appIsInstalled ) {
					launchApplication(kioskPackageName);
					// if no, then launch the front activity
				} else {
					launchApplication(thisAppPackageName);
				}
			} else {
				// we are not in the launcher, so see if this application is running
				if ( !checkIfAppIsRunning( thisAppPackageName, am ) ) {  //restart the agent
					launchApplication(thisAppPackageName);
				}
				// and if we have an app in whitelist, see if it's running
				if ( appIsInstalled && !kioskAppRunning ) { // start whitelisted app
					launchApplication(kioskPackageName);
				}
				try {
					// are we in the white-list running?
					boolean correctActivityRunning = (appIsInstalled && topActivityKiosk) ||  topActivityPackageName.equals(thisAppPackageName);
					if ( !correctActivityRunning ) { // the top process isn't in the whitelist
						launchApplication(thisAppPackageName);
					} else {
						// check that the app which should be running in the foreground actually is
						boolean thisAppInForeground = checkIfAppInForeground( thisAppPackageName, am );

						if ( thisAppInForeground ) {
							// this app is in front, so get rid of icon
							PolicyEnforcementService.getInstance().hideKioskEscButton();
						} else {
							PolicyEnforcementService.getInstance().showKioskEscButton();
						}
						// 	launch a whitelisted app if it's not running in the foreground and this one isn't either
						if (appIsInstalled) {				
							boolean whiteListAppForeground = checkIfAppInForeground( topActivityPackageName, am );
							if ( !whiteListAppForeground && !thisAppInForeground ) {
								launchApplication(kioskPackageName);
							}
						} else {
							if ( !thisAppInForeground ) {
								launchApplication(thisAppPackageName);
							}
						}
					}
				} catch (Exception ex) {
					logger.error(ex);
				} // end try/catch
			}
		}	
	}

	public boolean checkIfAppInForeground(String packageToCheck, ActivityManager am) throws PackageManager.NameNotFoundException {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packageInfo = pm.getPackageInfo(packageToCheck, 0);
		String processName = packageInfo.applicationInfo.processName;

		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		boolean processInForeground = false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if(processName.equals(appProcess.processName)) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					processInForeground = true;
				} else {
					processInForeground = false;
				}
				break;
			}
		}
		return processInForeground;
	}

	private boolean checkIfAppIsRunning(String packageToCheck, ActivityManager activityManager)  {
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		boolean activityRunning = false;
		for (int i = 0; i < procInfos.size(); i++) {
			if (procInfos.get(i).processName.equals(packageToCheck)) {
				activityRunning = true;
				break;
			}
		}
		return activityRunning;
	}

	public void launchApplication(String desiredPackage) {
		PolicyEnforcementService.getInstance().launchApplication(desiredPackage);
	}

	private boolean isAppInstalled(String packageName) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;		
		if ( packageName != null && packageName.length() > 0) {
			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
		}

		return app_installed;
	}
}
