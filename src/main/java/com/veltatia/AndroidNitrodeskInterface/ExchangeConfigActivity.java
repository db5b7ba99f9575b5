/*
 * Shows a form for an Exchange mail account, fills it from the launching intent's extras and from
 * stored LDAP registration values, and creates the account through the policy-enforcement API when
 * the user taps send. A field that arrives as an empty string stays editable, while a field that
 * has a value is shown read-only. send checks the fields in a fixed order and stops at the first
 * failing check with a dialog. A second path registers with an external mail agent service. When
 * callUIWhenRegistered posts this activity as a Runnable, run builds a configure XML command
 * through MDMUtils and sends it to that service, which keeps it for the agent's later request for
 * its configuration. onResume and onPause keep the static handler and runner that this callback
 * uses up to date.
 */
package com.veltatia.AndroidNitrodeskInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.VeltaTiaNitroDeskClientService;
import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

/**
 * Implements Runnable so the static registration callback can post this instance to the main
 * thread, where run performs the configuration.
 */
public class ExchangeConfigActivity extends Activity implements Runnable {
	private static Logger logger = Logger
			.getLogger(ExchangeConfigActivity.class);

	private static String EXCHANGE_ACCOUNT_SERVER = "accountServer";

	private static String EXCHANGE_ACCOUNT_FLAG_CREATED = "createdFlag";
	
	private static String EXCHANGE_ACCOUNT_FLAG_VALIDATE = "validateFlag";

	/**
	 * Static so that callUIWhenRegistered, which has no instance, can reach the activity that was
	 * last resumed; both are set in onResume and the runner is cleared in onPause.
	 */
	protected static Handler UIHandler = null;
	protected static Runnable UIRunner = null;
	public Cursor c;
	private CheckBox checkbox;
	private Button deleteButton;
	private Button sendButton;

	private int correlation_ID;
	private String email;
	private String domain;
	private String server;
	private String username;
	private String password;
	private String accountNamePayload;
	private Boolean sslFlagPayload;
	private String syncLookbackPayload;

	private String ldapDomain;
	private String ldapUsername;
	private String ldapEmail;
	/**
	 * Defaults to true, so the domain field follows the domain extra when no extras arrive; false
	 * forces an empty, editable domain field.
	 */
	private Boolean useDomain = true;

	/**
	 * Posts the stored runner to the handler created on the main thread in onResume, so
	 * performConfiguration runs on the UI thread; it does nothing before the first onResume.
	 */
	public static void callUIWhenRegistered() {
		if (UIHandler != null)
			UIHandler.post(UIRunner);
	}

	public void run() {
		performConfiguration();
	}

	public void onResume() {
		UIHandler = new Handler();
		UIRunner = this;

		super.onResume();
	}

	public void onPause() {
		UIRunner = null;
		super.onPause();
	}


	public void onDestroy() {
		// Skips unbinding when no shared service connection was created.
		if (VeltaTiaNitroDeskClientService.mConnection != null)
			super.unbindService(VeltaTiaNitroDeskClientService.mConnection);
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.details);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing keys fall back to the Bundle defaults of 0, false and null, so extras
			// without a usedomain key set useDomain to false and override its default of true.
			correlation_ID = extras.getInt("id");
			server = extras.getString("server");
			email = extras.getString("email");
			domain = extras.getString("domain");
			username = extras.getString("username");
			password = extras.getString("password");
			accountNamePayload = extras.getString("accountName");
			sslFlagPayload = extras.getBoolean("sslFlag");
			syncLookbackPayload = extras.getString("syncLookback");
			useDomain = extras.getBoolean("usedomain");
		}

		ldapDomain = APIFactory.getPropertyStoreApi().getItem("Regisration.LDAP.Domain");
		ldapUsername = APIFactory.getPropertyStoreApi().getItem("Regisration.LDAP.UserName");
		if(ldapDomain != null && ldapUsername != null) {
			ldapEmail = fillEmailField(ldapUsername, ldapDomain);
		}
		
		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(v);
			}
		});
		checkbox = (CheckBox) findViewById(R.id.checkBox1);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Shows the password as plain text while the box is checked and masks it again
				// when the box is cleared.
				EditText passwordField = (EditText) findViewById(R.id.EditText05);
				if (isChecked) {
					passwordField.setTransformationMethod(null);
				}else {
					passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		EditText serverField = (EditText) findViewById(R.id.EditText03);
		serverField.setText(server);
		// Only an empty server extra unlocks the field; a null server leaves it blank and
		// disabled, because null fails the null check before the comparison.
		if(server!=null && server.equals("")){			
			serverField.setEnabled(true);
		}else{
			serverField.setEnabled(false);
		}

		EditText emailField = (EditText) findViewById(R.id.EditText02);
		// An email that is blank or only whitespace is replaced by the LDAP-derived email and left
		// editable; a given email, or a null one, is shown read-only.
		if (email != null && (email.trim().equals(""))){
			emailField.setText(ldapEmail);
			emailField.setEnabled(true);
		}else{
			emailField.setText(email);
			emailField.setEnabled(false);
		}

		EditText domainField = (EditText) findViewById(R.id.EditText04);
		// With useDomain false the field is always empty and editable; otherwise a blank domain
		// takes the LDAP domain, and any other value, including null, is locked.
		if(!useDomain){
			domainField.setText("");
			domainField.setEnabled(true);
		}else{
			if (domain != null && domain.trim().equals("")){		
				domainField.setText(ldapDomain);
				domainField.setEnabled(true);				
			}else{
				domainField.setText(domain);
				domainField.setEnabled(false);
			}
		}

		EditText passwordField = (EditText) findViewById(R.id.EditText05);
		passwordField.setText(password);
		// The reveal checkbox is enabled together with the password field, so it can be used only
		// when the password can be typed.
		if(password!=null && password.equals("")){	
			passwordField.setEnabled(true);
			checkbox.setEnabled(true);
		}else{			
			passwordField.setEnabled(false);
			checkbox.setEnabled(false);
		}

		EditText usernameField = (EditText) findViewById(R.id.EditText06);
		// Follows the same rule as email: a blank username is replaced by the LDAP username and
		// stays editable, and anything else is shown read-only.
		if (username != null && username.trim().equals("")){
			usernameField.setText(ldapUsername);
			usernameField.setEnabled(true);
		}else{
			usernameField.setText(username);
			usernameField.setEnabled(false);
		}
	}

	/**
	 * Checks run in the order server, email, username, password, then email format, and only the
	 * first failure is reported. The domain field is never required, and no account is created
	 * unless every check passes.
	 */
	protected void send(View v) {
		EditText emailField = (EditText) findViewById(R.id.EditText02);
		EditText serverField = (EditText) findViewById(R.id.EditText03);
		EditText domainField = (EditText) findViewById(R.id.EditText04);
		EditText passwordField = (EditText) findViewById(R.id.EditText05);
		EditText usernameField = (EditText) findViewById(R.id.EditText06);

		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(v.getContext());
		// Server field cannot be empty
		if(serverField.length() < 1){
			dlgAlert.setTitle(getApplicationContext().getString(R.string.server_missing));
			dlgAlert.setMessage(getApplicationContext().getString(R.string.server_prompt));
			dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		}else{
			// Email field cannot be empty
			if(emailField.length() < 1){
				dlgAlert.setTitle(getApplicationContext().getString(R.string.email_missing));
				dlgAlert.setMessage(getApplicationContext().getString(R.string.email_prompt));
				dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}else{
				// Username field cannot be empty
				if(usernameField.length() < 1){
					dlgAlert.setTitle(getApplicationContext().getString(R.string.username_missing));
					dlgAlert.setMessage(getApplicationContext().getString(R.string.username_prompt));
					dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
				}else{
					// Password field cannot be empty
					if(passwordField.length() < 1){
						dlgAlert.setTitle(getApplicationContext().getString(R.string.password_missing));
						dlgAlert.setMessage(getApplicationContext().getString(R.string.password_prompt));
						dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
					}else{
						// Checks if the user's email consists in a valid email.
						if(!isValidEmail(emailField.getText().toString())){
							dlgAlert.setTitle(getApplicationContext().getString(R.string.email_invalid));
							dlgAlert.setMessage(getApplicationContext().getString(R.string.email_prompt));
							dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
							dlgAlert.setCancelable(true);
							dlgAlert.create().show();
						}else{

							String sEmail = emailField.getText().toString();
							String sServer = serverField.getText().toString();
							String sPassword = passwordField.getText().toString();
							String sDomain = domainField.getText().toString();
							String sUser = usernameField.getText().toString();

							// The sign of status picks the dialog: negative shows failure, zero
							// shows success and positive shows the duplicate-account message. The
							// account name, SSL flag and sync lookback pass through unchanged from
							// the extras.
							long status = APIFactory.getPolicyEnforcement().getExchangeAccountEnforcement().createNewExchangeAccount(correlation_ID, getApplicationContext(), sEmail, sUser, sDomain, sServer, sPassword, accountNamePayload, sslFlagPayload, syncLookbackPayload);							
							if (status < 0) {
								dlgAlert.setTitle(getApplicationContext().getString(R.string.exchangeAccount_failed));
								dlgAlert.setMessage(getApplicationContext().getString(R.string.exchangeAccount_failedPrompt));
								dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();
							} else if (status == 0) {								
								dlgAlert.setTitle(getApplicationContext().getString(R.string.exchangeAccount_succeed));
								dlgAlert.setMessage(getApplicationContext().getString(R.string.exchangeAccount_succeedPrompt));
								// Only the success dialog has a listener; it opens the mail app
								// and closes this form, while the other dialogs leave the form
								// open for correction.
								dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	
										Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.email");
										// The stock email app may not be installed
										if (intent != null) {
											startActivity(intent);
										}
										finish();			
									}
								});			
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();
							} else if (status > 0) {								
								dlgAlert.setTitle(getApplicationContext().getString(R.string.exchangeAccount_duplicated));
								dlgAlert.setMessage(getApplicationContext().getString(R.string.exchangeAccount_duplicatedPrompt));
								dlgAlert.setPositiveButton(getApplicationContext().getString(R.string.ok), null);			
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();
							}
						}
					}
				}
			}
		}
	}	

	/**
	 * Returns false without sending anything when none of the probed agent packages is installed.
	 * Otherwise it sends a request that names this app's package and client service class, and
	 * returns true before any reply arrives.
	 */
	protected boolean register() {

		RegisterRequest req = new RegisterRequest();
		req.setAgentPackageName(getTDPackageName());

		if (req.getAgentPackageName() == null) {
			logger.debug("TouchDown package not found on device");
			return false;
		} else {
			req.setAgentServiceClassName("com.garravel.android.aidl.MDMAgentService");

			String packageName = getPackageName();
			req.setClientPackageName(packageName); 
			req.setClientServiceClassName("com.garravel.android.aidl.VeltaTiaNitroDeskClientService");
			req.setIsResponse((byte)0);
			req.setClientName("Avalanche");
			VeltaTiaNitroDeskClientService.sendRegistrationCommand(this, req);

			return true;
		}

	}

	/**
	 * The username field (EditText06) supplies the userid value; the domain field is not read. finish
	 * runs after all four views have been read, so the values sent are not affected by it.
	 */
	protected void performConfiguration() {
		EditText emailField = (EditText) findViewById(R.id.EditText02);
		EditText serverField = (EditText) findViewById(R.id.EditText03);
		EditText uidField = (EditText) findViewById(R.id.EditText06);
		EditText passwordField = (EditText) findViewById(R.id.EditText05);

		String sEmail = emailField.getText().toString();
		String sServer = serverField.getText().toString();
		String sUID = uidField.getText().toString();
		String sPassword = passwordField.getText().toString();


		boolean bAutoStart = true;

		finish();

		String configxml = MDMUtils.getConfigXML(Integer
				.toString(correlation_ID), this, sUID, sPassword, sEmail,
				sServer, bAutoStart);
		VeltaTiaNitroDeskClientService.cachedXML = configxml;
		VeltaTiaNitroDeskClientService.sendCommand(this, configxml);
	}

	// Returns the package name of the first installed TouchDown variant, or null
	private String getTDPackageName() {
		// Each NameNotFoundException is ignored, which leaves pi null so that the next name is
		// tried; the order decides which package wins when several are installed.
		String packageName = "com.nitrodesk.droid20.nitroid";
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (pi == null) {
			packageName = "com.nitrodesk.nd3lm.nitroid";
			try {
				pi = getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (pi == null) {
				packageName = "com.nitrodesk.mi.nitroid";
				try {
					pi = getPackageManager().getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
				}

				if (pi == null) {
					packageName = "com.nitrodesk.honey.nitroid";
					try {
						pi = getPackageManager()
								.getPackageInfo(packageName, 0);
					} catch (PackageManager.NameNotFoundException e) {
					}
				}

			}

		}

		return (pi != null) ? pi.packageName : null;

	}
	
	/**
	 * Sends a getpolicies command to the agent over the same service as performConfiguration, but
	 * leaves the activity open.
	 */
	protected void getPolicies() {
		String configxml = MDMUtils.getGetPoliciesXML();
		VeltaTiaNitroDeskClientService.sendCommand(this, configxml);
	}

	/**
	 * Null returns false before the matcher is reached; otherwise the whole text must match the
	 * platform email pattern, so surrounding spaces make it fail.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		return (target == null) ? false : Patterns.EMAIL_ADDRESS
				.matcher(target).matches();

	}

	public boolean isValidDomain(String user, String domain){
		boolean flag = false;
		String[] splitted = user.split("@");


		// domainRegex needs at least one label ending in a dot, followed by two or more word
		// characters, so example.com matches and example.c does not.
		String emailRegex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$"; 
		String domainRegex = "([\\w]+\\.)+[\\w]+[\\w]$";

		// Case 1: both user and domain fields have content
		if(!domain.equals("") && !user.equals("")){
			// The user inserted more the just the username. So it inserted something like user@domain.com		
			if(user.matches(emailRegex)){
				// The email pattern allows only one @ and needs text after it, so splitted[1]
				// exists and holds the part after the @.
				String userDomain = splitted[1];
				// check if the email's regex is correct. If yes, check if the domain inserted in the entire user matches the domain inserted
				if(userDomain.matches(domainRegex) && userDomain.equals(domain)){
					// check if the domain specified in the domain field matches the domain regex
					if(domain.matches(domainRegex)){
						flag = true;
					}else{
						flag = false;
					}
				}else{
					flag = false;
				}
			}else{
				// The user inserted only the username
				if(domain.matches(domainRegex)){
					flag = true;
				}else{
					flag = false;
				}
			}
		}else{
			// case 2: only the user has the email information and the domain is empty -> user@domain.com
			if(domain.equals("") && !user.equals("")){
				if(user.matches(emailRegex)){
					// the domain information is included in the user -> user@domain.com is in correct format 
					String userDomain = splitted[1];
					if(userDomain.matches(domainRegex)){
						flag = true;
					}else{
						flag = false; // the domain after the @ does not match an URL
					}
				}else{
					flag = false; 
				}
			}else{

				// case 3: domain has information and the user has not
				if(!domain.equals("") && user.equals("")){
					if(domain.matches(domainRegex)){
						flag = true;
					}else{
						flag = false;
					}
				}
			}

		}
		return flag;
	}

	public String fillEmailField(String user, String domain){

		String toReturn = "";

		if(domain.equals("") && !user.equals("")){
			// the user does not contain the domain and the domain field is empty
			toReturn = user;
		}else{
			if(!domain.equals("") && user.equals("")){
				// the user does not contain the username, but only a domain and the domain field is filled
				toReturn = "@" + domain;
			}else{
				if(!domain.equals("") && !user.equals("")){
					// none of them is empty. The entered name came together with the domain
					toReturn = user + "@" + domain;
				}else{
					// both are empty
					toReturn = "";
				}				
			}
		}
		return toReturn;
	}
}
