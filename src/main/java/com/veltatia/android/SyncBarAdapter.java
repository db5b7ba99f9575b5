/*
 * Drives the sync bar of an activity: it binds the progress bar, status text, sync button and ANS
 * icon, then keeps them current from the phone API's sync-status and ANS-status observables.
 * Sync-status updates also decide when broadcast or auto enrollment is restarted through the
 * callback. A manual sync, run on an IO thread, may prompt for enterprise WiFi credentials and
 * announce new software. Kiosk mode is kept through a password dialog that two receivers re-check:
 * one for a kiosk broadcast and one for the home key, which relaunches the kiosk app. init must
 * run first because every other method reads the activity and views it binds; resume, stop and
 * destroy follow the activity's lifecycle.
 */
package com.veltatia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.IRestartAutoEnrollCallback;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.tasks.AutoEnrollmentTask;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SyncBarAdapter {
	/**
	 * Static, so every instance shares it with the other two static views: each init rebinds them
	 * to the latest activity, and all sync callbacks draw on whichever was bound last.
	 */
	private static ProgressBar progressBar;
	private static TextView mSyncStatus = null;
	private static Button syncButton = null;
	private ImageView mANSState = null;
	private TextView mANSStateText;
	/**
	 * The sync-status callback calls this to restart broadcast or auto enrollment, so it must be
	 * set whenever those statuses can arrive.
	 */
	private IRestartAutoEnrollCallback mRestartAutoEnrollCallback;

	private static Logger logger = Logger.getLogger(SyncBarAdapter.class);

	private Activity activity;

	/**
	 * Non-null only while subscribed; stop and onCompleted reset it to null so the guard in
	 * subscribeToSyncStatus lets a new subscription start.
	 */
	private Subscription statusSubcription = null;
	private Subscription ansStatusSubscription = null;

	private Handler handler;

	/**
	 * The kiosk password dialog last created; checkForKioskMode reads whether it is showing, so it
	 * never stacks a second prompt and can dismiss this one when kiosk mode ends.
	 */
	private AlertDialog mAlertDialog;

	private KioskReceiver mKioskBR;

	/**
	 * Registers two receivers, shows the kiosk prompt if needed, then subscribes to both status
	 * streams; calling it twice registers the receivers twice.
	 */
	public void init(Activity act, boolean disableSync, IRestartAutoEnrollCallback callback) {
		activity = act;
		mRestartAutoEnrollCallback = callback;

		 progressBar = (ProgressBar) activity.findViewById(R.id.sync_progress);
		progressBar.setVisibility(ProgressBar.GONE);
		syncButton = (Button) activity.findViewById(R.id.btn_sync);
		// INVISIBLE hides the button but keeps its space in the layout.
		if (disableSync){
			syncButton.setVisibility(View.INVISIBLE);
		}
		mSyncStatus = (TextView) activity.findViewById(R.id.sync_status);

		mANSState = (ImageView) activity.findViewById(R.id.ans_state);
		mANSStateText = (TextView) activity.findViewById(R.id.ans_state_text);

		handler = new Handler();

		mKioskBR = new KioskReceiver();
		// Any broadcast with this action re-runs checkForKioskMode through KioskReceiver.
		activity.registerReceiver(mKioskBR, new IntentFilter("com.veltatia.android.kiosk"));

		receiver = new HomeKeyEventBroadCastReceiver();
		// The system sends this action for several reasons, including a home press; the receiver
		// acts only on the home-key reason.
		activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		checkForKioskMode();

		subscribeToANSStatus();
		subscribeToSyncStatus();
	}
	
	/**
	 * Only shows a toast in kiosk mode; returning the user to the kiosk app is left to
	 * handlerHome.
	 */
	public void keydown (int keyCode){
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (PolicyEnforcementService.getInstance().isKioskMode())
				Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.in_kiosk_mode), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After this both subscriptions are null, so resume subscribes afresh; clearSubjects runs even
	 * when nothing was subscribed.
	 */
	public void stop() {
		if (statusSubcription != null) {
			statusSubcription.unsubscribe();
			statusSubcription = null;
			logger.debug("remove sync status");
		}

		if(ansStatusSubscription != null){
			ansStatusSubscription.unsubscribe();
			ansStatusSubscription = null;
			logger.debug("remove ans status");
		}

		APIFactory.getPhoneApi().clearSubjects();
	}

	private void subscribeToANSStatus(){
		// The guard makes repeated calls from init, resume and sync harmless, and it also lets a
		// stream that ended in an error be re-subscribed, since it then reports itself
		// unsubscribed.
		if (ansStatusSubscription == null || ansStatusSubscription.isUnsubscribed()) {
			logger.debug("subscribing to ANS status observable");
			ansStatusSubscription = APIFactory.getPhoneApi().ansStatusObservable()
					.onBackpressureDrop().subscribe(new Subscriber<Integer>() {
				@Override
				public void onCompleted() {
					ansStatusSubscription = null;
				}

				@Override
				public void onError(Throwable e) {
					logger.error("ansStatusSubscription.onError()");
					logger.error(e.getLocalizedMessage());
				}

				@Override
				public void onNext(Integer status) {
					// getStatusText is used only for this log line; the drawing is done by
					// updateANSStatus.
					Log.d(activity.getClass().getName(), String.format("Status callback has been called with status %s", HomeHelper.getStatusText(status)));

					HomeHelper.updateANSStatus(mANSState, mANSStateText, status);
				}
			});
		}
	}

	private void subscribeToSyncStatus(){
		if (statusSubcription == null || statusSubcription.isUnsubscribed()) {
			logger.debug("subscribing to sync status");
			statusSubcription  = APIFactory.getPhoneApi().statusObservable().onBackpressureDrop().subscribe(new Subscriber<String>() {
				@Override
				public void onCompleted() {
					logger.error("statusSubcription.onCompleted()");
					statusSubcription = null;
				}

				@Override
				public void onError(Throwable e) {
					logger.error("statusSubcription.onError()");
					logger.error(e.getLocalizedMessage());
				}

				@Override
				public void onNext(String status) {
					logger.debug("sync status is called back to set status as: " + status);


					// A sync counts as running only while the sync API reports one and the status
					// is not terminal; e.g. isSync() true with "syncComplete" gives false, so the
					// bar hides and the button is re-enabled.
					boolean isSyncNow = false;

					if (APIFactory.getSyncAPI().isSync() && !syncFinished(status))
						isSyncNow = true;

					String syncText = getStatusMessage(status);

					// don't show progress messages to user when no sync is running
					if (!isSyncNow) {
						// Example: "syncDownloadingFile" arriving while no sync runs leaves the
						// line blank, while "syncFailed" still shows its message.
						if (status.equals("syncProcessing") || status.equals("syncInstallingSoftware")
								|| status.equals("syncApplyingWiFi") || status.equals("syncDownloadingFile")
								|| status.equals("syncRetryingNetwork"))
							syncText = "";
					}

					mSyncStatus.setText(syncText);

					progressBar.setVisibility(isSyncNow ? ProgressBar.VISIBLE : ProgressBar.GONE);
					// Disabling the button while a sync runs keeps the user from starting a second
					// one.
					syncButton.setEnabled(isSyncNow ? false : true);

					// With broadcast_enabled "1", a connect status of "0" is set to "1" before
					// restartBroadcastEnrollment, so the next status does not restart it again;
					// "syncSetInformationFailed" then restarts auto enrollment in any mode,
					// whereas without broadcast it needs auto-enroll mode.
					String broadcastEnabled = APIFactory.getPropertyStoreApi().getItem("broadcast_enabled");
					if (broadcastEnabled != null && broadcastEnabled.equals("1")) {
						String connectStatus = APIFactory.getPhoneApi().getConnectStatus();
						if (connectStatus != null && connectStatus.equals("0")) {
							APIFactory.getPhoneApi().setConnectStatus("1");
							mRestartAutoEnrollCallback.restartBroadcastEnrollment();
						}

						if (status.equals("syncSetInformationFailed")) {
							mRestartAutoEnrollCallback.restartAutoEnrollment();
						}
					} else {
						if (status.equals("syncSetInformationFailed") && AutoEnrollmentTask.isAutoEnrollMode()) {
							mRestartAutoEnrollCallback.restartAutoEnrollment();
						}
					}
			}});
		}
	}

	/**
	 * Re-subscribes first so the callbacks are live, then hands the stored sync status back to the
	 * phone API and, when ANS is used, stores and draws the current ANS status from the executor.
	 */
	public void resume() {		
			subscribeToANSStatus();
			subscribeToSyncStatus();

		String status = APIFactory.getPhoneApi().getSyncStatus();
		logger.debug("setsyncstatus:" + status);
		APIFactory.getPhoneApi().setSyncStatus(status);

		if (APIFactory.useANS()) {
			int ansStatus = APIFactory.getANSSocketSerialExecutor().getStatus();
			APIFactory.getPhoneApi().setAnsStatus(ansStatus);
			HomeHelper.updateANSStatus(mANSState, mANSStateText, ansStatus);
		}

		checkForKioskMode();
	}

	/**
	 * Maps each known status to its localized string; any other status yields "", which blanks the
	 * status line.
	 */
	private String getStatusMessage(String status) {
		String message = "";

		if (status.equals("syncProcessing")) // Sync In Progress
			message = activity.getApplicationContext().getString(R.string.sync_in_progress);

		else if (status.equals("syncComplete")) // Sync Complete
			message = activity.getApplicationContext().getString(R.string.sync_complete);
		else if (status.equals("syncFailed")) // Sync Failed
			message = activity.getApplicationContext().getString(R.string.sync_failed);
		else if (status.equals("syncStopped")) //Sync Stopped
			message = activity.getApplicationContext().getString(R.string.sync_stopped);
		else if (status.equals("syncDownloadingFile")) // Sync Downloading File
			message = activity.getApplicationContext().getString(R.string.sync_download_file);
		else if (status.equals("syncInstallingSoftware")) // Sync Installing Software
			message = activity.getApplicationContext().getString(R.string.sync_install_software);
		else if (status.equals("syncApplyingWiFi")) // Sync Applying WiFi
			message = activity.getApplicationContext().getString(R.string.sync_apply_wifi);

		else if(status.equals("syncDownloadFileFailed")) // Sync Download File Failed
			message = activity.getApplicationContext().getString(R.string.sync_download_file_failed);
		else if(status.equals("syncSaveFileFailed"))
			message = activity.getApplicationContext().getString(R.string.sync_save_file_failed);
		else if(status.equals("syncInstallSoftwareFailed"))
			message = activity.getApplicationContext().getString(R.string.sync_install_software_failed);
		else if(status.equals("syncNetworkFailed"))
			message = activity.getString(R.string.sync_failed_network);
		else if(status.equals("syncRetryingNetwork"))
			message = activity.getString(R.string.sync_retry_network);
		else if(status.equals("syncSetInformationFailed"))
			message = activity.getString(R.string.retrying_registration);

		return message;
	}

	/**
	 * Does nothing unless the device is registered. The sync runs on the IO scheduler and its
	 * result is observed on the main thread, where the dialogs and toasts must be made; errors are
	 * only printed.
	 */
	public void sync() {
		
		if (APIFactory.getPhoneApi().isRegistered()) {

			APIFactory.getSyncAPI().syncObservable(activity)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean aBoolean) {
					// Only a true result goes on to the WiFi credential prompts, the new-software
					// toast and the kiosk re-check.
					if (aBoolean) {
						
						handleWiFiPolicy();
						
						if (softwarePolicyExist()) {
							final Context context = activity.getApplicationContext();
							if (context != null) {
								CharSequence text = context.getString(R.string.new_software);
								int duration = Toast.LENGTH_SHORT;
								Toast toast = Toast.makeText(context, text, duration);
								toast.show();
							}
						}
                        checkForKioskMode();
					}
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					throwable.printStackTrace();
				}
			});
			// Re-subscribing here makes sure progress from this sync reaches the bar even if the
			// earlier subscription had ended.
			subscribeToSyncStatus();
		}
			
	}
	
	public void destroy() {
		activity.unregisterReceiver(mKioskBR);			
		activity.unregisterReceiver(receiver);
	}
	
	/**
	 * The terminal statuses; "syncSetInformationFailed" and "syncRetryingNetwork" are not among
	 * them, so while isSync() is true they keep the progress bar shown.
	 */
	public boolean syncFinished(String status) {
		return (status.equals("syncComplete") || status.equals("syncFailed") || status.equals("syncStopped") || status.equals("syncInstallSoftwareFailed")
		    || status.equals("syncDownloadFileFailed") || status.equals("syncSaveFileFailed") || status.equals("syncNetworkFailed"));
	}

	/**
	 * Each WPA/WPA2 Enterprise policy whose username or password property is present but null,
	 * empty or "anyType" gets its own dialog, so several such policies open several dialogs; a
	 * policy missing both properties gets none.
	 */
	private void handleWiFiPolicy() {
		// WPA/WPA2 Enterprise EAP type
		List<IPolicy> policies = APIFactory.getPolicyApi().getWifiPolicies("WPA/WPA2 Enterprise");
		
		for (IPolicy policy : policies) {
			Property identity = policy.getProperty("policy.wifi.username");
			Property password = policy.getProperty("policy.wifi.password");
			// Final so the OK listener can capture which policy to update.
			final int iPolicyID = policy.getId();
			
			boolean bGetEAPAuthentication = false;

			if (identity != null) {
				String sIdentity = identity.getValue();
				if (sIdentity == null || sIdentity.equalsIgnoreCase("") || sIdentity.equalsIgnoreCase("anyType")) {
					bGetEAPAuthentication = true;
				}
			}

			if (password != null) {
				String sPassword = password.getValue();
				if (sPassword == null || sPassword.equalsIgnoreCase("") || sPassword.equalsIgnoreCase("anyType")) {
					bGetEAPAuthentication = true;
				}
			}

			if (bGetEAPAuthentication) {
				final Context context = activity.getApplicationContext();

				String ssid = policy.getProperty("policy.wifi.ssid").getValue();
				
				// Define Alert Dialog
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle(context.getString(R.string.wifi_setup));

				alert.setMessage(ssid);

				// Set a view with text fields to get user input 
				LayoutInflater factory = LayoutInflater.from(activity);
				final View textEntryView = factory.inflate(R.layout.
						alert_dialog_text_entry, null);
				alert.setView(textEntryView);
				alert.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								String identity = ((EditText)textEntryView.findViewById(R.id.username_edit)).getText().toString();
								String password = ((EditText)textEntryView.findViewById(R.id.password_edit)).getText().toString();
								
								// Both fields must be non-empty; otherwise nothing is saved, and
								// the same prompt appears after the next successful sync because
								// the stored values are still empty.
								if (identity != null && !identity.equalsIgnoreCase("") && password != null && !password.equalsIgnoreCase("")) {
									
									Property propIdentity = new Property("policy.wifi.username", identity);
									Property propPassword = new Property("policy.wifi.password", password);

									APIFactory.getPolicyApi().updateProperty(propIdentity, iPolicyID);
									APIFactory.getPolicyApi().updateProperty(propPassword, iPolicyID);

									APIFactory.getPolicyEnforcement().enforcePolicies();
								}
							}
						});

				alert.setNegativeButton(activity.getApplicationContext().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
							}
						});

				alert.show();

			}
		}
	}

	/**
	 * True when any software policy's URL has a slash-separated segment containing ".apk"; e.g.
	 * "apps/x/tool.apk" splits into three parts, and the last one sets sName.
	 */
	private boolean softwarePolicyExist() {
		boolean result = false;
		List<IPolicy> policies = APIFactory.getPolicyApi().getSoftwarePolicies();

		if (policies != null) {
			// Found a list of policies
			for (IPolicy policy : policies) {
				Property pUrl = policy.getProperty("policy.software.application.url");

				if (pUrl != null) {
					String sName =  null;
					// Just get the filename, look at the url
					String[] strs = pUrl.getValue().split("/");

					for (String part : strs) {
						if (part.indexOf(".apk") != -1) {
							sName = part;
						}
					}	

					if (sName != null) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Tries four package names in a fixed order and returns the first one installed, or null when
	 * none is.
	 */
	private String getTDPackageName(){
		PackageInfo pi = null;
		
		try {
			pi = activity.getPackageManager().getPackageInfo("com.nitrodesk.droid20.nitroid", 0);
		} catch (PackageManager.NameNotFoundException e) {
			//nothing to do here
		}
		
		if (pi == null) {
			try {
				pi = activity.getPackageManager().getPackageInfo("com.nitrodesk.nd3lm.nitroid", 0);
			} catch (PackageManager.NameNotFoundException e) {
				//nothing to do here
			}
			
			if (pi == null) {
				try {
					pi = activity.getPackageManager().getPackageInfo("com.nitrodesk.mi.nitroid", 0);
				} catch (PackageManager.NameNotFoundException e) {
					//nothing to do here
				}
				
				if (pi == null) {
					try {
						pi = activity.getPackageManager().getPackageInfo("com.nitrodesk.honey.nitroid", 0);
					} catch (PackageManager.NameNotFoundException e) {
						//nothing to do here
					}
				}
			}
		}
		
		
		
		return (pi != null) ? pi.packageName : null;
	}
	
	/**
	 * Kiosk on with no dialog showing opens the prompt; kiosk off while it shows dismisses it; any
	 * other state changes nothing. Any exception is printed and the check is dropped.
	 */
	public void checkForKioskMode(){
		try
		{
			boolean dialogShowing = false;			
			if (mAlertDialog != null && mAlertDialog.isShowing()){
				dialogShowing = true;
			}
			
			if (PolicyEnforcementService.getInstance() != null && PolicyEnforcementService.getInstance().isKioskMode()) {
				if (!dialogShowing){
				launchPasswordPrompt(null);
				}
			}				

			if (dialogShowing && !PolicyEnforcementService.getInstance().isKioskMode()) {
				if (mAlertDialog != null) {
				  mAlertDialog.dismiss();
				}
			}
		} catch (Exception e){
			{
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Only whether additionalMessage is null matters: any non-null value shows the wrong-password
	 * line above the admin-password request, whatever text was passed.
	 */
	public void launchPasswordPrompt(String additionalMessage) {
		final Context context = activity.getApplicationContext();
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(context.getString(R.string.override_kiosk_mode));

		if (additionalMessage != null)
			alert.setMessage(context.getString(R.string.override_kiosk_wrong_pw) + "\n" + context.getString(R.string.override_kiosk_admin_password));
		else
			alert.setMessage(context.getString(R.string.override_kiosk_admin_password));

		// Set a view with a password field to get user input 
		LayoutInflater inflater = LayoutInflater.from(activity);

		try {
			final View textEntryView = inflater.inflate(R.layout.
					alert_dialog_text_entry, null);
			alert.setView(textEntryView);		

			// Reuses the credentials layout: the username row is hidden, so only the password
			// field and the app list remain.
			EditText userNameInput = (EditText) textEntryView.findViewById(R.id.username_edit);
			TextView userNameText = (TextView) textEntryView.findViewById(R.id.username_view);
			userNameText.setVisibility(View.GONE);
			userNameInput.setVisibility(View.GONE);

			// Tapping a whitelisted app launches it through the service, while the prompt stays in
			// place.
			ListView appWhiteListView = (ListView) textEntryView.findViewById(R.id.appList);
			appWhiteListView.setAdapter(PolicyEnforcementService.getInstance().getAppWhiteListAdapter());
			appWhiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					ListView listView = (ListView) adapterView;
					ResolveInfo resolveInfo = (ResolveInfo) listView.getItemAtPosition(position);
					if (resolveInfo != null) { 
						PolicyEnforcementService.getInstance().launchApplication(resolveInfo.activityInfo.packageName);
					}    			
				}
			});

			// swallow the back key so the prompt cannot be dismissed
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes that key; every other key keeps the dialog's default
					// handling.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});

			alert.setNegativeButton(context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel closes the prompt but leaves kiosk mode on, only flagging the
							// override as cancelled in the service.
							PolicyEnforcementService.getInstance().setOverrideCancel(true);
						}


					});


			alert.setPositiveButton(context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							String password =((EditText)textEntryView.findViewById(R.id.password_edit)).getText().toString();

							if (password != null){
								// With no admin password set, or a wrong one, kiosk mode stays on
								// and a new prompt replaces mAlertDialog; a correct one turns
								// kiosk mode off, closes the dialog and clears default-app choices
								// that point at this package.
								String adminPw = PolicyEnforcementService.getInstance().getClientPw();
								if(adminPw != null){
									boolean passwordCorrect = PolicyEnforcementService.getInstance().checkClientPw(password);
									if (passwordCorrect) {
										PolicyEnforcementService.getInstance().setKioskMode(false);
										dialog.cancel();
										PackageManager pm = context.getPackageManager();
										String thisAppPackageName = context.getPackageName();
										pm.clearPackagePreferredActivities(thisAppPackageName);
										} else 
										{
											PolicyEnforcementService.getInstance().setKioskMode(true);
											launchPasswordPrompt(context.getString(R.string.override_kiosk_wrong_pw));
										}
									} else
									{
										PolicyEnforcementService.getInstance().setKioskMode(true);
										launchPasswordPrompt(context.getString(R.string.override_kiosk_no_admin_pw));
									}
								}
							}
						});
			// Kept so checkForKioskMode can tell whether a prompt is already showing.
			mAlertDialog = alert.create();
			mAlertDialog.show();
		} catch (RuntimeException e)
		{
			// On a runtime failure while building the dialog, nothing is shown and mAlertDialog
			// keeps its earlier value.
			e.printStackTrace();
		}    
	}

	private void doLocationStuff() {
	}

	/**
	 * The home-key receiver registered in init.
	 */
	HomeKeyEventBroadCastReceiver receiver;

	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		static final String SYSTEM_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					// Only the home-key reason acts; the press is passed as message 1 to
					// handlerHome so the relaunch runs in that handler.
					if (reason.equals(SYSTEM_HOME_KEY)) {
						// home key pressed
						System.out.println("home");

						Message m = new Message();
						m.what = 1;
						handlerHome.sendMessage(m);
					}

				}
			}		
		}

	};

	/**
	 * Created with the no-argument Handler constructor, so it belongs to the looper of the thread
	 * that builds the adapter. Message 1 in kiosk mode relaunches the kiosk package, or this app
	 * when that package is unusable.
	 */
	private Handler handlerHome = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1:
				if (PolicyEnforcementService.getInstance() != null) {
				boolean isKioskMode = PolicyEnforcementService.getInstance().isKioskMode();
				if (isKioskMode) {
					String kioskPackageName = PolicyEnforcementService.getInstance().getKioskPackage();
					boolean appIsInstalled = isAppInstalled(kioskPackageName);
					// Example: an empty kiosk package fails isAppInstalled, so this app's own
					// launch intent is started instead.
					if (appIsInstalled && (kioskPackageName.length() > 0)) {
						Intent launchIntent = new Intent(activity.getPackageManager().getLaunchIntentForPackage(kioskPackageName));
						activity.startActivity(launchIntent);
					} else {
						//launch this app instead
						String thisAppPackageName = activity.getPackageName();
						Intent intent = new Intent(activity.getPackageManager().getLaunchIntentForPackage(thisAppPackageName));
						activity.startActivity(intent);
					}
				}
				}
			}
		}
	};
	
	 /**
	  * Null or empty names return false without a lookup; any other name is installed exactly when
	  * the package manager finds it.
	  */
	 private boolean isAppInstalled(String packageName) {
		 PackageManager pm = activity.getPackageManager();
		    boolean app_installed = false;
		    if (packageName != null && packageName.length() > 0) {
		      try {
		        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		        app_installed = true;
		      } catch (PackageManager.NameNotFoundException e) {
		        app_installed = false;
		      }
		    } 
		    return app_installed;
		  }

	/**
	 * Re-checks kiosk mode on each kiosk broadcast, so the prompt appears or closes as the
	 * service's state changes.
	 */
	class KioskReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkForKioskMode();
		}
	}
	 
}
