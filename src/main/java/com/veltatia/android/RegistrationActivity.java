/*
 * Enrolls the device with a server, either from the server, enrollment id and password typed on
 * this screen or through an auto-enrollment path that runs discovery and enrollment tasks on
 * worker threads. Manual enrollment is a small state machine kept in mRegistrationState: an
 * optional EULA download and acceptance screen, an optional license key download, a server
 * certificate install when the EULA download fails with a queued install message, then the
 * register call itself. Each network step runs on an RxJava io thread and reports a status string
 * back on the main thread to onRegistrationAttemptCompleted, which posts a Handler message that
 * starts the next step. Results from the EULA, KeyChain and device admin screens and a
 * "privacyPolicyEvent" broadcast re-enter the same flow. saveData writes the typed values to the
 * property store before every network step, and restoreSavedState reads them back to decide which
 * fields and buttons are shown or editable.
 */
package com.veltatia.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.security.KeyChain;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IMessageQueue;
import com.veltatia.android.api.MessageQueueFactory;
import com.veltatia.android.beans.MessageBean;
import com.veltatia.android.beans.VersionComparator;
import com.veltatia.android.callback.IRestartAutoEnrollCallback;
import com.veltatia.android.gcm.GcmUtilities;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.smsintercept.android.SMSInterceptService;
import com.veltatia.android.tasks.AutoEnrollmentTask;
import com.veltatia.android.tasks.BroadcastDiscoverServerTask;
import com.veltatia.android.tasks.DownloadServerCertificateTask;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.StatManagerHelper;
import com.veltatia.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Allows the user to register with a server by providing a name or IP, an enrollment id, and a password
 */
public class RegistrationActivity extends Activity implements
		DownloadServerCertificateTask.DownloadServerCertificateTaskListener,
		IRestartAutoEnrollCallback {
	private static final Logger mLogger = Logger.getLogger(RegistrationActivity.class);

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; the unregister dialog there is
	 * keyed by the literal 1, so no constant here takes that value.
	 */
	private static final int REGISTRATION_FAIL_DIALOG = 0;
	private static final int REGISTRATION_PROGRESS_DIALOG = 2;
	private static final int REGISTRATION_SUCCESS_DIALOG = 3;
	private static final int GETEULA_PROGRESS_DIALOG = 4;
	private static final int GETLICENSE_KEY_PROGRESS_DIALOG = 5;
	private static final int PRIVACY_POLICY_REJECTED_DIALOG = 6;
	private static final int NEED_INSTALL_CERT = 7;
	private static final int CERT_FILE_NOT_FOUND = 8;
	private static final int PRIVACY_POLICY_REJECTED_DEVELOPER_LICENSE_DIALOG = 9;

	// message state values
	private static final int MSG_WHAT_NONE = 0;
	/**
	 * Values of Message.what dispatched by showSuccessDialog, each naming the step to start next
	 * on the main thread.
	 */
	private static final int MSG_WHAT_REGISTERED = 1;
	private static final int MSG_WHAT_CERTIFICATE = 2;
	private static final int MSG_WHAT_ACCEPT_ELM = 3;
	private static final int MSG_WHAT_ACCEPT_EULA = 4;

	/**
	 * Enrollment steps, in numeric order; the developer license dialog relies on any value above
	 * ENROLL_STATE_NONE meaning an attempt is still in progress.
	 */
	private static final int ENROLL_STATE_NONE = 0;
	private static final int ENROLL_STATE_EULA = 1;
	private static final int ENROLL_STATE_CERTIFICATE = 2;
	private static final int ENROLL_STATE_ELM = 3;
	private static final int ENROLL_STATE_REGISTERING = 4;

	/**
	 * onActivityResult switches on this together with DEVICE_ADMIN_RESULT and EULA_RESULT, so the
	 * three request codes must stay distinct.
	 */
	private static final int SELF_SIGNED_CERTIFICATE_INSTALL_REQUEST = 2;

	/**
	 * Drives the sync bar; it is initialised in onCreate, resumed in onResume, synced after a
	 * successful enrollment and destroyed in onDestroy.
	 */
	private SyncBarAdapter syncBarAdapter = new SyncBarAdapter();

	private static final int DEVICE_ADMIN_RESULT = 0;
	private static final int EULA_RESULT = 1;

	/**
	 * Kept as fields so onRegistrationAttemptCompleted and the dialog buttons can dismiss them;
	 * each is assigned in onCreateDialog and stays null until its dialog id is first shown.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog progressEULADialog;
	private ProgressDialog progressELMLicenseKeyDialog;

	private EditText editTextPassword;
	private EditText editTextServerName;
	private EditText editTextEnrollmentId;
	private Button buttonReregister;
	private Button buttonRegister;
	private Button buttonSync;
	private ToggleButton buttonDiagnostics;
	/**
	 * Mirrors APIFactory.isRegistered, refreshed in restoreSavedState and set to true when a
	 * registration reports SUCCESS.
	 */
	private boolean mRegistered;
	private boolean mSupportsGooglePlay;
	/**
	 * ENROLL_STATE_NONE is the only state in which proceedRegister starts a new attempt, so every
	 * cancel and failure path sets the value back to NONE.
	 */
	private volatile int mRegistrationState = ENROLL_STATE_NONE;
	/**
	 * Counts certificate install retries on KitKat; reset on each Register press and capped at
	 * three in onActivityResult.
	 */
	private int mKitKatCertificateCheckCount = 0;

	/**
	 * Backs the isDestroyed override; set in onDestroy.
	 */
	private boolean mIsDestroyed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsDestroyed = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);

		// The views must be looked up first because restoreSavedState writes straight into them.
		getViewItems();
		restoreSavedState();
		syncBarAdapter.init(this, false, this);
	}

	private ImageView mPlayStateImage;
	private TextView textPlay;
	private TextView textPlayAvailable;
	private TextView textSafeIntegration;
	private TextView textVersion;
	
	/**
	 * get the UI elements for later use
	 */
	private void getViewItems() {
		editTextEnrollmentId = (EditText) findViewById(R.id.enrollment_id_edt);

		editTextPassword = (EditText) findViewById(R.id.password_edt);

		editTextServerName = (EditText) findViewById(R.id.server_name_edt);

		mPlayStateImage = (ImageView) findViewById(R.id.play_state);
		textPlay = (TextView) findViewById(R.id.textGP);
		textPlayAvailable = (TextView) findViewById(R.id.textGPAvailable);

		buttonDiagnostics = (ToggleButton) findViewById(R.id.btn_diagnostics);

		// The cast requires this activity to be hosted inside a TabManager; the toggle state is
		// forwarded there to show or hide the logs.
		buttonDiagnostics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				((TabManager) getParent()).setLogsVisible(isChecked);
			}

		});
		
		buttonSync = (Button) findViewById(R.id.btn_sync);
		
		buttonRegister = (Button) findViewById(R.id.btn_register);
		buttonReregister = (Button) findViewById(R.id.btn_reregister);

		textSafeIntegration = (TextView) findViewById(R.id.safeIntegrationType);
		textVersion = (TextView) findViewById(R.id.version);
	}

	/**
	 * Restores the name/enrollment id/password put into the text fields and
	 * updates the visibility and enabled state of the controls
	 */
	private void restoreSavedState() {
		// These keys, spelled as stored, must match the ones saveData writes and
		// shouldDownloadEULA reads.
		String servername = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
		editTextServerName.setText(servername);

		String enrollmentId = APIFactory.getPropertyStoreApi().getItem("Regisration.Enrollment.Id");
		editTextEnrollmentId.setText(enrollmentId);

		String password = APIFactory.getPropertyStoreApi().getItem("Regisration.Password");
		editTextPassword.setText(password);

		mRegistered = APIFactory.isRegistered();
		mSupportsGooglePlay = GcmUtilities
				.isGCMAvailable(AvalancheApplication.getAppContext());
		boolean autoEnrollEnabled = AutoEnrollmentTask.isAutoEnrollMode();

		// Button layout: registered shows Sync and, outside auto-enroll mode, Re-register;
		// unregistered hides both and shows Register only outside auto-enroll mode. For example,
		// registered with auto-enroll on leaves only Sync visible.
		if (mRegistered) {
			buttonRegister.setVisibility(View.INVISIBLE);
			buttonSync.setVisibility(View.VISIBLE);
			if(autoEnrollEnabled) {
				buttonReregister.setVisibility(View.INVISIBLE);
			} else {
				buttonReregister.setVisibility(View.VISIBLE);
			}
		} else {
			buttonReregister.setVisibility(View.INVISIBLE);
			buttonSync.setVisibility(View.INVISIBLE);
			if(autoEnrollEnabled) {
				buttonRegister.setVisibility(View.INVISIBLE);
			} else {
				buttonRegister.setVisibility(View.VISIBLE);
				editTextEnrollmentId.requestFocus();
			}
		}

		// The three fields are editable only when unregistered and not in auto-enroll mode;
		// reregister is what unlocks them again after a registration.
		editTextEnrollmentId.setEnabled(!mRegistered && !autoEnrollEnabled);

		editTextPassword.setEnabled(!mRegistered && !autoEnrollEnabled);

		editTextServerName.setEnabled(!mRegistered && !autoEnrollEnabled);

		mPlayStateImage.setImageResource(mSupportsGooglePlay ? R.drawable.green_sm
				: R.drawable.grey_sm);
		textPlayAvailable
				.setText(mSupportsGooglePlay ? R.string.available
						: R.string.unavailable);

		textVersion.setText(getCopyrightMessage());

		// The SAFE status label is filled only on devices whose manufacturer string matches; on
		// others it keeps the layout's text.
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			getSafeIntegrationType();
		}
	}

	private String getCopyrightMessage() {
		String version = AvalancheApplication.getAppVersion();
		return getString(R.string.smart_client_version) + " " + version + " " + getString(R.string.copyright_veltatia);
	}

	private void getSafeIntegrationType() {
		String safeStatus = APIFactory.getPropertyStoreApi().getItem("SAFE_LICENCE");

		// No stored status leaves the label blank; only the exact value "success" shows the
		// enabled text, and any other value shows the disabled text.
		if( safeStatus == null ) {
			textSafeIntegration.setText("");
		} else {
			textSafeIntegration.setText(safeStatus.equals("success") ?
					getString(R.string.safe_enabled) : getString(R.string.safe_disabled));
		}

	}

	/**
	 * Clears the registered flag and starts the registration
	 *
	 * @param v - the button which was clicked
	 */
	public void register(View v) {
		// If Register button is pressed, then set the certificate check
		// count to 0
		mKitKatCertificateCheckCount = 0;
		// clear registered flag
		mRegistered = false;
		// The stored flag is cleared before the attempt starts, so it reads "0" until a later
		// SUCCESS writes "1".
		APIFactory.getPropertyStoreApi().setItem("Registered", "0");
		proceedRegister();
	}

	/**
	 * Resets the enabled state of the registration fields
	 *
	 * @param v - the button which was clicked
	 */
	public void reregister(View v) {
		// Only unlocks the UI; the stored registered flag is cleared later, when the user presses
		// Register.
		buttonRegister.setVisibility(View.VISIBLE);
		buttonReregister.setVisibility(View.INVISIBLE);
		editTextEnrollmentId.requestFocus();
		buttonSync.setVisibility(View.INVISIBLE);
		editTextEnrollmentId.setEnabled(true);
		editTextPassword.setEnabled(true);
		editTextServerName.setEnabled(true);
	}

	/**
	 * Continue registration
	 */
	private void proceedRegister() {
		// Any empty field stops here with an error dialog and leaves mRegistrationState unchanged.
		if (editTextServerName.getText().toString().equals("")
				|| editTextEnrollmentId.getText().toString().equals("")
				|| editTextPassword.getText().toString().equals("")) {
			showErrorMessage();
		} else if (mRegistrationState == ENROLL_STATE_NONE) {
			// When the EULA was already accepted for the same server and enrollment id, both the
			// EULA and the license key steps are skipped and registration starts directly.
			if (shouldDownloadEULA()) {
				// Download EULA from server
				mRegistrationState = ENROLL_STATE_EULA;
				startDownloadEULA();
			} else {
				mRegistrationState = ENROLL_STATE_REGISTERING;
				// skip EULA download step if already accepted
				startRegistration();
			}
		}
	}

	/**
	 * Perform auto-enrollment discovery and registration upon starting
	 * the app
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// While unregistered in auto-enroll mode, every resume restarts auto-enrollment unless a
		// registration is already running; otherwise the UI is refreshed only when no step is in
		// progress.
		if (!mRegistered && (mRegistrationState != ENROLL_STATE_REGISTERING)
				&& AutoEnrollmentTask.isAutoEnrollMode()) {
			// start auto-enrollment event
		    restartAutoEnrollment();
		} else if (mRegistrationState == ENROLL_STATE_NONE) {
			restoreSavedState();
			syncBarAdapter.resume();
		}
	}

	/**
	 * Allows the the state machine to continue if the user installs a
	 * certificate or accepts a EULA, or grants device admin
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent newData) {
		super.onActivityResult(requestCode, resultCode, newData);

		switch (requestCode) {

		// Granting device admin re-runs restartAutoEnrollment; a refusal leaves the state at NONE,
		// which restartAutoEnrollment already set before asking.
		case DEVICE_ADMIN_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				restartAutoEnrollment();
			}
		break;
		// The EULA screen answers here; acceptance moves on to the license key step, rejection
		// ends the attempt.
		case EULA_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				mRegistrationState = ENROLL_STATE_ELM;
				// accepted, continue registration process
				startDownloadELMKey();
			} else {
				// rejected, return to initial state
				mRegistrationState = ENROLL_STATE_NONE;
			}
			break;

		case SELF_SIGNED_CERTIFICATE_INSTALL_REQUEST:

			// The KeyChain install screen answers here; a confirmed install retries registration.
			if (resultCode == Activity.RESULT_OK) {
				// continue registration
				mRegistrationState = ENROLL_STATE_REGISTERING;
				startRegistration();
			} else {
				// Sometimes KeyChain does not prompt user with confirmation
				// dialog for certificate installation. Instead, the request
				// returns a RESULT_CANCELED. On KitKat the previous step is
				// retried a few times.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
						&& mKitKatCertificateCheckCount < 3) {
					// Increase the check count
					mKitKatCertificateCheckCount++;
					// Re-attempts after 5s, 10s, 15s, posted so the screen does not freeze meanwhile
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mRegistrationState == ENROLL_STATE_EULA) {
								// proceed to downloading EULA and continue registration
								// process
								startDownloadEULA();
							} else if (mRegistrationState == ENROLL_STATE_REGISTERING) {
								// proceed to registration
								startRegistration();
							}
						}
					}, mKitKatCertificateCheckCount * 5000);
					// Leaving the switch here skips the reset below, so the delayed runnable still
					// sees the state it should retry.
					break;
				}
				// Reached on a non-KitKat cancel or after the third retry, for example when the
				// count is already 3.
				mRegistrationState = ENROLL_STATE_NONE;
			}
			break;
		}
	}

	/**
	 * Attempts a registration with the parameters supplied by the user
	 */
	private void startRegistration() {
		// saveData and registerEx run on the io thread; doOnSubscribe shows the progress dialog;
		// the result arrives on the main thread as "SUCCESS" or "FAILURE" for
		// onRegistrationAttemptCompleted.
		Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				saveData();
				// register in background
				subscriber.onNext(APIFactory.getTransportApi().registerEx());
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
			@Override
			public void call() {
				showDialog(REGISTRATION_PROGRESS_DIALOG);
			}
		}).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean bRegister) {
				String status = "FAILURE";
				if( bRegister ) {
					status = "SUCCESS";
				}
				onRegistrationAttemptCompleted(status);
			}
		});
	}

	/**
	 * Download the end user license agreement
	 */
	private void startDownloadEULA() {
		// Same pattern as startRegistration, reporting "EULA_SUCCESS" or "EULA_FAILURE" instead.
		Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				saveData();
				// download in background
				subscriber.onNext(APIFactory.getTransportApi().downloadEULA());
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
			@Override
			public void call() {
				showDialog(GETEULA_PROGRESS_DIALOG);
			}
		}).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean downloaded) {
				String status = "EULA_FAILURE";
				if( downloaded ) {
					status = "EULA_SUCCESS";
				}
				onRegistrationAttemptCompleted(status);
			}
		});
	}

	private boolean isSAFECapable() {
		boolean ret = false;
		// Returns true only when the manufacturer string matches exactly and the
		// "enterprise_policy" system service is non-null.
		if(Build.MANUFACTURER.equals("samsung")) {
			try {
				// The cast needs the enterprise SDK class at run time; where that class is
				// missing, NoClassDefFoundError is caught and false is returned.
				EnterpriseDeviceManager edm = (EnterpriseDeviceManager)this.getSystemService("enterprise_policy");
				if(edm != null) {
					ret = true;
				}
			} catch (NoClassDefFoundError ncdfe) {
				// pass on to return value ret
			} catch(Exception e) {
				// pass on to return value ret
			}
		}
		return ret;
	}

	private void startDownloadELMKey() {
		String version = Build.VERSION.RELEASE;
		// The license key download happens only on SAFE-capable devices whose release version
		// VersionComparator rates at least "4.2"; all other devices go straight to
		// LICENSE_KEY_SUCCESS.
		if(isSAFECapable() && VersionComparator.isGreaterOrEqual(version, "4.2")) {
			Observable.create(new Observable.OnSubscribe<Boolean>() {
				@Override
				public void call(Subscriber<? super Boolean> subscriber) {
					Boolean bRegister = true;
					saveData();
					// download in background
					bRegister = APIFactory.getTransportApi().downloadLicenseKey();
					subscriber.onNext(bRegister);
					subscriber.onCompleted();
				}
			}).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
				@Override
				public void call() {
					showDialog(GETLICENSE_KEY_PROGRESS_DIALOG);
				}
			}).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
				// The download result is not used here; the flow continues from the licenseStatus
				// broadcast handled by mMessageReceiver, or stops when the user cancels the
				// progress dialog.
				@Override
				public void call(Boolean bRegister) {
				}
			});

		} else {
			// Treated as a completed license step, which moves the state to registering and starts
			// registration.
			onRegistrationAttemptCompleted("LICENSE_KEY_SUCCESS");
		}
	}

	/**
	 * Determines if this is the first registration with the server for the particular enrollment name/id pair
	 *
	 * @return true if this is a new registration
	 */
	private boolean shouldDownloadEULA(){
		// Returns false only when a stored server and enrollment id exist, the accepted flag is
		// "1", and both match the trimmed field text ignoring case. For example, stored id "Dev01"
		// matches a typed " dev01 ".
		boolean needsDownload = true;

		String server = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
		String enrollmentId = APIFactory.getPropertyStoreApi().getItem("Regisration.Enrollment.Id");

		if( server != null && enrollmentId != null){
			// This activity only ever writes "0" to this flag, on SUCCESS, so an enrollment that
			// completes here makes the next attempt download the EULA again.
			String accepted = APIFactory.getPropertyStoreApi().getItem("Regisration.EULA.ACCEPTED");
			if( accepted != null && accepted.equals("1") )
			{
				if( enrollmentId.equalsIgnoreCase(editTextEnrollmentId.getText().toString().trim()) )
				{
					if( server.equalsIgnoreCase(editTextServerName.getText().toString().trim()) )
					{
						needsDownload = false;
					}
				}
			}
		}
		return needsDownload;
	}

	/**
	 * Cancel button handler, does nothing
	 *
	 * @param v
	 */
	public void cancel(View v){
	}

	/**
	 * Save the server name, enrollment id, and password for transport created
	 * afterwards
	 *
	 * stores the user input values in the preference store
	 */
	private void saveData() {
		// The server name and enrollment id are trimmed but the password is stored exactly as
		// typed. Each Observable calls this from its OnSubscribe, so it runs once before every
		// network step.
		String serverName = editTextServerName.getText().toString().trim();
		String enrollmentId = editTextEnrollmentId.getText().toString().trim();
		String password = editTextPassword.getText().toString();

		// Initialize the transport with the server name
		APIFactory.getTransportApi().init(serverName);

		/* store the android id as serial number in the preference store */
		String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		APIFactory.getPropertyStoreApi().setItem("SerialNumber", android_id);
		
		APIFactory.getPropertyStoreApi().setItem("Regisration.Enrollment.Id", enrollmentId);
		APIFactory.getPropertyStoreApi().setItem("Regisration.Server.Address", serverName);
		APIFactory.getPropertyStoreApi().setItem("Regisration.Password", password);

		// Both LDAP values are cleared on every save, so only the enrollment id and password are
		// used for this enrollment.
		APIFactory.getPropertyStoreApi().setItem("Regisration.LDAP.Domain", "");
		APIFactory.getPropertyStoreApi().setItem("Regisration.LDAP.UserName", "");
	}

	/**
	 * Unregisters the receivers
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The receiver is registered in onPostCreate; unregistering it here pairs with that call.
		setDestroyed(true);
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
		syncBarAdapter.destroy();
	}

	/**
	 * Displays a dialog telling the user that all fields must be filled
	 */
	private void showErrorMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getApplicationContext().getString(R.string.error));
		builder.setMessage(getString(R.string.fill_boxes));
		builder.setNegativeButton(getApplicationContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * When the dialogs are shown, set the correct error message text
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onCreateDialog builds the failure dialog once with an empty message, so the text must be
		// set here on every showing. The newest message is popped and the queue cleared, so
		// earlier messages never reappear; an empty queue gives an empty message.
		switch (id) {
		case REGISTRATION_FAIL_DIALOG:
			String message = "";
			IMessageQueue msgQ = MessageQueueFactory.getQueue("registration");
			if (msgQ != null) {
				MessageBean msgBean = msgQ.pop();
				msgQ.clear();
				if (msgBean != null) {
					message = msgBean.getDescription();
				}
			}

			((AlertDialog) dialog).setMessage(message);
			break;
		}
	}

	/**
	 * Create the dialogs that should be shown to the user
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is built once by the managed dialog mechanism and then reused, which is also
		// where the progress dialog fields get assigned.
		Dialog retDialog = null;
		Context context = getApplicationContext();
		String message, title;
		AlertDialog.Builder alertBuilder;
		final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		};
		switch (id) {
		case REGISTRATION_FAIL_DIALOG:
			message = "";
			retDialog = new AlertDialog.Builder(this).setTitle(
					context.getString(R.string.registration_failed)).setMessage(message)
					.setPositiveButton(context.getString(R.string.ok), okButton).create();
			break;

		case 1:
			// unregister completed dialog
			retDialog = new AlertDialog.Builder(this).setTitle(
					context.getString(R.string.unregister)).setPositiveButton(
							context.getString(R.string.ok), okButton).create();
			break;

		case REGISTRATION_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(context.getString(R.string.registering));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Canceling a progress dialog returns the state to NONE so Register can start a new
			// attempt.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					mRegistrationState = ENROLL_STATE_NONE;
					dialog.dismiss();
				}

			});
			retDialog = progressDialog;
			break;

		case GETEULA_PROGRESS_DIALOG:
			progressEULADialog = new ProgressDialog(this);
			progressEULADialog.setMessage(context.getString(R.string.getEULA));
			progressEULADialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressEULADialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
				    mRegistrationState = ENROLL_STATE_NONE;
					dialog.dismiss();
				}

			});

			retDialog = progressEULADialog;
			break;

		case GETLICENSE_KEY_PROGRESS_DIALOG:
			progressELMLicenseKeyDialog = new ProgressDialog(this);
			progressELMLicenseKeyDialog.setMessage(context.getString(R.string.getELMLicenseKey));
			progressELMLicenseKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressELMLicenseKeyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mRegistrationState = ENROLL_STATE_NONE;
					dialog.dismiss();
				}
			});

			retDialog = progressELMLicenseKeyDialog;
			break;
			
		// Yes continues as if the license key step had succeeded; No dismisses the license
		// progress dialog and posts MSG_WHAT_CERTIFICATE, which runs startDownloadELMKey again.
		case PRIVACY_POLICY_REJECTED_DIALOG: {
			alertBuilder = new AlertDialog.Builder(this);
            title = context.getString(R.string.getPrivacyPolicyRejectedTitle);
            message = context.getString(R.string.getPrivacyPolicyRejectedMessage);
            
            alertBuilder.setTitle(title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					onRegistrationAttemptCompleted("LICENSE_KEY_SUCCESS");

				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					
					if(progressELMLicenseKeyDialog != null && progressELMLicenseKeyDialog.isShowing()){
						progressELMLicenseKeyDialog.dismiss();
					}
					
					Message m = new Message();
					m.what = MSG_WHAT_CERTIFICATE;
					mRegistrationState = ENROLL_STATE_REGISTERING;
					showSuccessDialog.sendMessage(m);

				}
			});
			retDialog = alertBuilder.create();
			
			} break;

		// Offered when the EULA download fails with a message in the "installcert" queue.
		case NEED_INSTALL_CERT:
			alertBuilder = new AlertDialog.Builder(this);
            title = context.getString(R.string.need_to_install_cert);
            message = context.getString(R.string.need_to_install_cert_desc);
            
            alertBuilder.setTitle(title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog){
						mRegistrationState = ENROLL_STATE_NONE;
              	    }
            })
			.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{

					mRegistrationState = ENROLL_STATE_NONE;
					showDialog(REGISTRATION_FAIL_DIALOG);
					dialog.dismiss();

				}
			})
			.setNegativeButton(context.getString(R.string.install_cert),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(progressEULADialog != null) {
						progressEULADialog.dismiss();
					}
					// Continues in onCertificateDownloaded once the download task finishes.
					onInstallCert();
					dialog.dismiss();
				}
			});
			retDialog = alertBuilder.create();
			break;
		case CERT_FILE_NOT_FOUND:

			retDialog = new AlertDialog.Builder(this).setTitle(context.getString(R.string.cert_not_found_title))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog){
						mRegistrationState = ENROLL_STATE_NONE;
                    }
					}).setMessage(context.getString(R.string.cert_not_found_desc))
					.setPositiveButton(context.getString(R.string.ok), okButton).create();

			break;
		// Single-button dialog; registration continues only while an attempt is still in progress,
		// so a canceled attempt, whose state is NONE, stays stopped.
		case PRIVACY_POLICY_REJECTED_DEVELOPER_LICENSE_DIALOG: {
			alertBuilder = new AlertDialog.Builder(this);
            title = context.getString(R.string.getPrivacyPolicyFailureDeveloperCountTitle);
            message = context.getString(R.string.getPrivacyPolicyFailureDeveloperCountMessage);
            
            alertBuilder.setTitle(title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{

					if(progressELMLicenseKeyDialog != null && progressELMLicenseKeyDialog.isShowing()){
						progressELMLicenseKeyDialog.dismiss();
					}
					
					if(mRegistrationState > ENROLL_STATE_NONE){
						mRegistrationState = ENROLL_STATE_REGISTERING;
						onRegistrationAttemptCompleted("LICENSE_KEY_SUCCESS");
					}
				}
			});

			retDialog = alertBuilder.create();
			}
		break;
		}
		return retDialog;
	}

	/**
	 * Overrides the platform method with this class's own flag; the lint suppression covers API
	 * levels that lack it.
	 */
	@Override
	@SuppressLint("Override")
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	public void setDestroyed(boolean newIsDestroyed) {
		this.mIsDestroyed = newIsDestroyed;
	}

	/**
	 * called when registration results have been handled
	 * if registration failed due to certificate issue, only that message is shown
	 * @param status
	 */
	public void onRegistrationAttemptCompleted(String status) {
		// We want to know if the EULA download was cancelled
	    boolean downloadEULACancelled = true;
		// The EULA progress dialog is dismissed on cancel, so finding it gone means the user
		// canceled or it was never shown. In that case a late EULA result starts no further step.
		if (progressEULADialog != null && progressEULADialog.isShowing()) {
			progressEULADialog.dismiss();
			downloadEULACancelled = false;
		}

		if (progressELMLicenseKeyDialog != null && progressELMLicenseKeyDialog.isShowing()) {
			progressELMLicenseKeyDialog.dismiss();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Only a download that was not canceled opens the EULA screen.
		if( status.equals("EULA_SUCCESS")){
			if( !downloadEULACancelled ){
				Message m = new Message();
				m.what = MSG_WHAT_ACCEPT_EULA;
				showSuccessDialog.sendMessage(m);
			}
		} else if( status.equals("EULA_FAILURE")){
			// The queued install message is only checked for presence and then discarded; the
			// certificate prompt follows. Otherwise a non-canceled failure still moves on to the
			// license key step.
			IMessageQueue msgQ = MessageQueueFactory.getQueue("installcert");
			if (msgQ != null && msgQ.pop() != null) {
				msgQ.clear();
				Message m = new Message();
				showInstallCertFailureDialog.sendMessage(m);
			} else if( !downloadEULACancelled ){
				Message m = new Message();
				m.what = MSG_WHAT_CERTIFICATE;
				showSuccessDialog.sendMessage(m);
			}
		} else if( status.equals("LICENSE_KEY_SUCCESS")) {
			mRegistrationState = ENROLL_STATE_REGISTERING;
			Message m = new Message();
			m.what = MSG_WHAT_ACCEPT_ELM;
			showSuccessDialog.sendMessage(m);
		} else if( status.equals("SUCCESS")) {
			// Resetting the accepted flag to "0" makes the next enrollment download the EULA
			// again.
			APIFactory.getPropertyStoreApi().setItem("Registered", "1");
			APIFactory.getPropertyStoreApi().setItem("Regisration.EULA.ACCEPTED", "0");
			mRegistered = true;
			
			//launch the other services when new user is registered
			startService(new Intent(getApplicationContext(), PolicyEnforcementService.class));
			startService(new Intent(getApplicationContext(), SMSInterceptService.class));
			startService(new Intent(getApplicationContext(), ServiceBoot.class));
			startService(new Intent(getApplicationContext(), ServerUrlUpdateService.class));
			
			APIFactory.getSDSAPIClient().init(APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address"));
			// Lets an activity that started this one for a result see RESULT_OK.
			RegistrationActivity.this.setResult(Activity.RESULT_OK);
			// The state is reset and mRegistered set before restoreSavedState, so the registered
			// button layout and onResume's refresh both apply.
			mRegistrationState = ENROLL_STATE_NONE;
			restoreSavedState();
			Toast.makeText(this,getString(R.string.registration_complete) , Toast.LENGTH_LONG).show();
			syncBarAdapter.sync();
		} else {
			// The message is popped to read its error code and pushed back so onPrepareDialog can
			// still show it.
			int errorCode = 0;

			IMessageQueue msgQ = MessageQueueFactory.getQueue("registration");
			if (msgQ != null) {
				MessageBean msgBean = msgQ.pop();
				if (msgBean != null) {
					errorCode = msgBean.getError();
				}
				// put the popped message back so the failure dialog can show it
				msgQ.push(msgBean);
			}

			mRegistrationState = ENROLL_STATE_NONE;
			// Code -12 suppresses the failure dialog; any other code, including 0 when the queue
			// is empty, shows it.
			if (errorCode != -12) {
				// User did not cancel
				Message m = new Message();
				showFailureDialog.sendMessage(m);
			}
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		// When the activity was stopped, onStart runs before onActivityResult, so this reset comes
		// first and onActivityResult then sets the state for the step it resumes.
		mRegistrationState = ENROLL_STATE_NONE;
	}

	/**
	 * @param savedInstanceState
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Paired with the unregisterReceiver call in onDestroy.
		IntentFilter f = new IntentFilter("privacyPolicyEvent");
		registerReceiver(mMessageReceiver, f);
	}

	/**
	 * Handles the license key / privacy policy result broadcast.
	 * On success registration continues, otherwise a rejection dialog is shown.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("licenseStatus");
			// "success" continues to registration; otherwise the license progress dialog is closed
			// and a rejection dialog is chosen from the error code.
			if(status.equals("success")){
				onRegistrationAttemptCompleted("LICENSE_KEY_SUCCESS");
			} else {

				// if there was already widget display, hide it.
				if(progressELMLicenseKeyDialog != null && progressELMLicenseKeyDialog.isShowing()){
						progressELMLicenseKeyDialog.dismiss();		
				}
				String errorCode = intent.getStringExtra("errorCode");
				
				if(!Utils.isNullOrEmpty(errorCode)){
					// Codes "301" and "102" select the developer license dialog; any other code,
					// an empty code or a missing code selects the privacy policy rejected dialog.
					if(errorCode.equals("301") || errorCode.equals("102"))
						showDialog(PRIVACY_POLICY_REJECTED_DEVELOPER_LICENSE_DIALOG);
					else
						showDialog(PRIVACY_POLICY_REJECTED_DIALOG);
				}	else
					showDialog(PRIVACY_POLICY_REJECTED_DIALOG);

			}
		}
	};
	
	/**
	 * called when a key is pressed; the key code is passed to the sync bar
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is passed to the sync bar and then reported as handled, so Activity's default
		// key handling never runs on this screen.
		syncBarAdapter.keydown(keyCode);
		// Consume all events
		return true;
	}

	/**
	 * Sync button handler; triggers the same sync as a successful enrollment does.
	 */
	public void sync(View v) {
		syncBarAdapter.sync();
	}
	
	/**
	 * The handlers are created on the main thread, so dialogs they show open on a later turn of
	 * the main loop, after the current callback has dismissed its progress dialogs.
	 */
	Handler showFailureDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Skipped while finishing, since a dialog cannot be shown then.
			if (!isFinishing()) {
			    showDialog(REGISTRATION_FAIL_DIALOG);
			}
		}
	};
	
	Handler showInstallCertFailureDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showDialog(NEED_INSTALL_CERT);
		}
	};

	Handler showCertNotFoundDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showDialog(CERT_FILE_NOT_FOUND);
		}
	};

	Handler showSuccessDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REGISTERED:
				if (!isFinishing()) {
					// After the success dialog, the usage access settings screen opens when
					// StatManagerHelper reports that permission is still needed.
					showDialog(REGISTRATION_SUCCESS_DIALOG);

					// Provide users with automated means to launch the UI able to grant
					// permission.
					if (StatManagerHelper
							.needPermissionForBlocking(getApplicationContext())) {
						Intent intent = new Intent(
								Settings.ACTION_USAGE_ACCESS_SETTINGS);
						startActivity(intent);
					}
				}
				break;
			case MSG_WHAT_CERTIFICATE:
				// continue with the ELM license key download
				startDownloadELMKey();
				break;
			case MSG_WHAT_ACCEPT_ELM:
				startRegistration();
				break;
			// The EULA screen's answer comes back to onActivityResult under EULA_RESULT.
			case MSG_WHAT_ACCEPT_EULA:
				Intent intent = new Intent(RegistrationActivity.this,
						EulaActivity.class);
				intent.putExtra("getEULA", true);
				RegistrationActivity.this.startActivityForResult(intent, EULA_RESULT);
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives progress from AutoEnrollmentTask threads and handles it on the main thread.
	 */
	Handler autoEnrollmentTaskHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AutoEnrollmentTask.MSG_NOT_ENABLED:
				// auto-enrollment not enabled
				mLogger.info("Auto-Enrollment not enabled");
				break;
			case AutoEnrollmentTask.MSG_CONFIG_READ:
				// update state so that onRegistrationAttemptCompleted handles things correctly
				mLogger.info("Auto-Enrollment configuration read");
				// Marking the state as registering stops onResume from starting another
				// auto-enrollment and makes proceedRegister ignore Register; restoreSavedState
				// then shows the values that were read.
				mRegistrationState = ENROLL_STATE_REGISTERING;
				restoreSavedState();
				break;
			case AutoEnrollmentTask.MSG_START_DISCOVERY:
				mLogger.info("Auto-Enrollment start discovery");
				// after config is read, perform AutoDiscovery
				new Thread(
						new BroadcastDiscoverServerTask(
								broadcastDiscoverServerTaskHandler)).start();
				break;
			case AutoEnrollmentTask.MSG_ENROLLMENT_SUCCESS:
				mLogger.info("Auto-Enrollment success");
				Toast.makeText(
						getApplicationContext(),
						String.format(
								"Auto-enrollment completed: %s",
								getString(R.string.registration_complete)),
						Toast.LENGTH_SHORT).show();
				// Reuses the manual completion path so the stored flags, services, dialog and UI
				// update the same way.
				onRegistrationAttemptCompleted("SUCCESS");
				break;
			case AutoEnrollmentTask.MSG_ENROLLMENT_FAILURE:
				mLogger.info("Auto-Enrollment failure");
				Toast.makeText(
						getApplicationContext(),
						String.format(
								"Auto-enrollment completed: %s",
								getString(R.string.registration_failed)),
						Toast.LENGTH_SHORT).show();
				// "FAILURE" falls into the generic failure branch, which resets the state to NONE.
				onRegistrationAttemptCompleted("FAILURE");
				break;
			}
		}
	};

	/**
	 * Receives BroadcastDiscoverServerTask results on the main thread.
	 */
	Handler broadcastDiscoverServerTaskHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case BroadcastDiscoverServerTask.MSG_NOT_ENABLED:
				mLogger.info("Broadcast discovery not enabled");
				break;
			case BroadcastDiscoverServerTask.MSG_PERFORM_UNENROLL:
				mLogger.info("Auto-Enrollment need to unenroll from previous server");
				// perform unenroll
				FlavorHelper.performUnenroll(RegistrationActivity.this.getApplicationContext());
				restoreSavedState();
				break;
			case BroadcastDiscoverServerTask.MSG_DISCOVERY_SUCCESS:
				mLogger.info("Broadcast discovery success");
				new Thread(
						new AutoEnrollmentTask(
								autoEnrollmentTaskHandler)).start();
				break;
			case BroadcastDiscoverServerTask.MSG_DISCOVERY_FAILURE:
				mLogger.info("Broadcast discovery failure");
				break;
			}
		}
	};

	/**
	 * Downloads the server certificate in the background. It is called when
	 * the install button of the NEED_INSTALL_CERT dialog is clicked by the user.
	 */
	private void onInstallCert() {
		// The trimmed server name selects what to download; the result comes back to
		// onCertificateDownloaded because this activity is the listener.
		DownloadServerCertificateTask task =
				new DownloadServerCertificateTask(this);
		task.addListener(this);
		task.execute(editTextServerName.getText().toString().trim());
	}

	@Override
	public void onCertificateProgress(String... progress) {
	}

	/**
	 * After certificate download task is completed, user prompt is given to
	 * install the certificate. It is called upon when the
	 * DownloadServerCertificateTask is executed.
	 *
	 * @param certificateFile Server certificate file cached on disk
	 */
	@Override
	public void onCertificateDownloaded(File certificateFile) {
		// A null file means the download failed, and the attempt ends quietly at NONE.
		if (certificateFile == null) {
			// Not able to download server certificate
			mRegistrationState = ENROLL_STATE_NONE;
			return;
		}
		// Create an install intent
		Intent intent = KeyChain.createInstallIntent();
		// Read the certificate file content and generate a X509Certificate
		try (FileInputStream fileInputStream =
					openFileInput(certificateFile.getName())) {
			CertificateFactory cf =
					CertificateFactory.getInstance("X.509");
			X509Certificate certificate =
					(X509Certificate) cf.generateCertificate(fileInputStream);

			// Now install the certificate
			intent.putExtra("CERT", certificate.getEncoded());
			intent.putExtra("name", "Avalanche Server Certificate");
			// Launch the key chain intent
			startActivityForResult(intent,
					SELF_SIGNED_CERTIFICATE_INSTALL_REQUEST);
		} catch (IOException e) {
			mLogger.error("Error installing server certificate", e);
		} catch (CertificateEncodingException e) {
			mLogger.error("Error installing server certificate", e);
		} catch (CertificateException e) {
			mLogger.error("Error installing server certificate", e);
		}
	}

	/**
	 * Kick off a new broadcast discover request
	 */
	@Override
	public void restartBroadcastEnrollment() {
		// Starts a fresh discovery on a new thread without the permission and device admin checks
		// of restartAutoEnrollment.
		new Thread(
				new BroadcastDiscoverServerTask(
						broadcastDiscoverServerTaskHandler)).start();
	}
	
	@Override
	public void restartAutoEnrollment() {
		// Without storage permission, enrollment stops after a toast; no permission request is
		// made here.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			mLogger.error("Unable to start auto-enrollment, app has not been granted storage permissions");
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(R.string.auto_enroll_fail_permission),
					Toast.LENGTH_LONG).show();

			mRegistrationState = ENROLL_STATE_NONE;
			return;
		}

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName deviceAdmin = new ComponentName(this, DeviceAdmin.class);

		// Without device admin, the grant screen is opened and its answer re-enters through
		// DEVICE_ADMIN_RESULT in onActivityResult.
		if (!devicePolicyManager.isAdminActive(deviceAdmin)) {
			mLogger.error("Unable to start auto-enrollment, app has not been granted Device Admin");
			Toast.makeText(
					getApplicationContext(),
					getApplicationContext().getString(R.string.auto_enroll_fail_device_admin),
					Toast.LENGTH_LONG).show();

			mRegistrationState = ENROLL_STATE_NONE;

			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			startActivityForResult(intent, DEVICE_ADMIN_RESULT);
			return;
		}


		// The state is set before the thread starts, so a resume in between will not start a
		// second task.
		mRegistrationState = ENROLL_STATE_REGISTERING;
		new Thread(
				new AutoEnrollmentTask(
						autoEnrollmentTaskHandler)).start();
	}

}
