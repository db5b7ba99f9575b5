/*
 * Applies the passcode policy through the platform DevicePolicyManager, acting as the DeviceAdmin
 * component. enforcePolicy reads each passcode property and, only while that admin is active,
 * pushes quality, minimum length, lock timeout, wipe threshold, character minimums, history and
 * expiry. handlePasscodePolicy then runs whether or not the admin is active and opens the
 * new-password screen if the current password falls short. That step records in the static
 * needOpenSettingsApp whether the Settings app is still allowed by the application restriction
 * policy. unEnforcePolicy resets only length and quality.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.DeviceAdmin;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

public abstract class AbstractSecurityPolicyEnforcement {

	/** Logger used to log messages from this class. */
	protected static Logger mLogger = Logger.getLogger(AbstractSecurityPolicyEnforcement.class);

	/** Property used for minimum passcode length. */
	public static final String PASSCODES_MIN_LENGTH = "policy.passcode.minlength";

	/** Property used for require alphanumeric. */
	public static final String PASSCODES_REQUIRE_ALPHA = "policy.passcode.requirealphanumeric";

	/** Property used for safe timeout */
	public static final String PASSCODES_SAFE_TIMEOUT = "policy.passcode.safetimeout";

	/** Property used to check for safe timeout */
	private static final String PASSCODES_SAFE_TIMEOUT_CHECK = "policy.passcode.safetimeoutcheck";

	/** Property used for maximum failed attemps before wiping. */
	public static final String PASSCODES_MAX_FAILED_ATTEMPTS = "policy.passcode.maxfailedattempts";

	/** Property used max inactivity required before a passcode must be entered again. */
	public static final String PASSCODES_MAX_INACTIVITY = "policy.passcode.maxinactivity";

	/** Set when the new-password screen was opened while the Settings app is restricted. **/
	public static boolean needOpenSettingsApp = false;
	public static int timeWindowInterval = 10;

	/** Numeric passcode properties. */
	public static final String PASSCODES_MIN_NUMERIC = "policy.passcode.minnumeric";
	public static final String PASSCODES_MIN_SYMBOL = "policy.passcode.minsymbol";
	public static final String PASSCODES_MIN_LETTERS = "policy.passcode.minchars";

	/** Complex passcode properties. */
	public static final String PASSCODES_MIN_COMPLEX_CHARACTERS = "policy.passcode.mincomplexchars";
	public static final String PASSCODES_MIN_LOWERCASE_LETTERS = "policy.passcode.minlowercasechars";
	public static final String PASSCODES_MIN_UPPERCASE_LETTERS = "policy.passcode.minuppercasechars";

	/** Pin age and history properties. */
	public static final String PASSCODES_MAX_PIN_AGE_IN_DAYS = "policy.passcode.maxpinageindays";
	public static final String PASSCODES_PIN_HISTORY = "policy.passcode.pinhistory";

	/** Safe timeout read from the passcode policy; 0 when the safe timeout check is off. */
	protected int propMinSafeTimeout = 0;

	/** Main entry point that implements this policy. */
	public void enforcePolicy(Context context) {
		// Every exception is caught and printed, so a failing DPM call skips all later settings
		// without reaching the caller.
		try {
			IPolicy policy = APIFactory.getPolicyApi().getPasscodePolicy();
			if (policy != null) {
                // Each value defaults to 0. ParseInt returns -1 for values it cannot parse, and
                // the checks below treat negative values as "leave unchanged".
                int propMinLength = 0;
				String propRequireAlphaNumeric = "false";
				String propChkSafeTiemout = "false";

                int propMaxPinFailedAttempts = 0;
                int propMaxInactivity = 0;

				// Numeric requirements.
				int propMinNumeric = 0;
				int propMinSymbol = 0;
				int propMinChars = 0;

				// Complex requirements.
				int propMinComplexChars = 0;
				int propMinLowercaseChars = 0;
				int propMinUppercaseChars = 0;

				// Pin requirements.
				int propPinHistory = 0;
				int propMaxPinAgeInDays = 0;

					// DevicePolicyManager setters throw SecurityException unless the admin is
					// active, which is why every setter sits behind the isAdminActive check.
					DevicePolicyManager DPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					ComponentName deviceAdmin = new ComponentName(context, DeviceAdmin.class);

					boolean active = DPM.isAdminActive(deviceAdmin);

					if(active == true){
						Property prop;
						mLogger.debug("DPM admin active, passcode settings will be configured and enforced");

						prop = policy.getProperty(PASSCODES_MIN_LENGTH);
						if (prop != null) {
							try {
								// Uses Integer.valueOf rather than ParseInt, so an unparsable
								// length leaves 0 instead of -1 and is logged.
								propMinLength = Integer.valueOf(prop.getValue());
							}
							catch (NumberFormatException ex2) {
								mLogger.error("Minimum passcode length not set");
							}
						}

						prop = policy.getProperty(PASSCODES_REQUIRE_ALPHA);
						if (prop != null) {
							propRequireAlphaNumeric = prop.getValue();
						}

						prop = policy.getProperty(PASSCODES_SAFE_TIMEOUT_CHECK);
						if (prop != null) {
							propChkSafeTiemout = prop.getValue();
						}

						// The comparison is exact and case-sensitive, so only the literal "false"
						// turns the timeout off; "FALSE" takes the else branch. If the check is on
						// but the timeout property is missing, the field keeps its previous value.
						if (propChkSafeTiemout.equals("false")){
							propMinSafeTimeout = 0;
						}
						else{
							Property safeTimeoutProp = policy.getProperty(PASSCODES_SAFE_TIMEOUT);
							if (safeTimeoutProp != null) {
								propMinSafeTimeout = ParseInt(safeTimeoutProp.getValue());
							}
						}

						prop = policy.getProperty(PASSCODES_MAX_FAILED_ATTEMPTS);
						if (prop != null) {
							propMaxPinFailedAttempts = ParseInt(prop.getValue());
						}

						prop = policy.getProperty(PASSCODES_MAX_INACTIVITY);
						if (prop != null) {
							propMaxInactivity = ParseInt(prop.getValue());
						}

						// A positive character-class minimum further down raises this quality to
						// COMPLEX; without one it stays.
						if (propRequireAlphaNumeric.equalsIgnoreCase("true")) {
                            DPM.setPasswordQuality(deviceAdmin,DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                        }else{
                            DPM.setPasswordQuality(deviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                        }

						// set MaximumTimeToLock
						if (propMaxInactivity >= 0) {
                            // The value is in minutes and is converted to milliseconds: 5 gives
                            // 300,000 ms. An unparsable value (-1) sets 0, the same as an explicit
                            // 0.
                            DPM.setMaximumTimeToLock(deviceAdmin, 60000 * propMaxInactivity);
						}else{
                            DPM.setMaximumTimeToLock(deviceAdmin, 0);
                        }

						// setMinimumPasswordLength
						if (propMinLength >= 0) {
                            DPM.setPasswordMinimumLength(deviceAdmin, propMinLength);
						}

						// setMaximumFailedPasswordsForWipe
						if (propMaxPinFailedAttempts >= 0) {
                            // An unparsable value (-1) skips the call, while an explicit 0 is
                            // passed through.
                            DPM.setMaximumFailedPasswordsForWipe(deviceAdmin, propMaxPinFailedAttempts);
						}

						prop = policy.getProperty(PASSCODES_PIN_HISTORY);
						if (prop != null) {
							propPinHistory = ParseInt(prop.getValue());
						}

						prop = policy.getProperty(PASSCODES_MAX_PIN_AGE_IN_DAYS);
						if (prop != null) {
							propMaxPinAgeInDays = ParseInt(prop.getValue());
						}

                            // The six character-class minimums are read only when alphanumeric
                            // passwords are required; otherwise they stay 0 and the quality below
                            // ends as SOMETHING.
                            if (propRequireAlphaNumeric.equalsIgnoreCase("true")) {
                                prop = policy.getProperty(PASSCODES_MIN_LETTERS);
                                if (prop != null) {
                                    propMinChars = ParseInt(prop.getValue());
                                }

                                prop = policy.getProperty(PASSCODES_MIN_SYMBOL);
                                if (prop != null) {
                                    propMinSymbol = ParseInt(prop.getValue());
                                }

                                prop = policy.getProperty(PASSCODES_MIN_NUMERIC);
                                if (prop != null) {
                                    propMinNumeric = ParseInt(prop.getValue());
                                }

                                prop = policy.getProperty(PASSCODES_MIN_COMPLEX_CHARACTERS);
                                if (prop != null) {
                                    propMinComplexChars = ParseInt(prop.getValue());
                                }

                                prop = policy.getProperty(PASSCODES_MIN_LOWERCASE_LETTERS);
                                if (prop != null) {
                                    propMinLowercaseChars = ParseInt(prop.getValue());
                                }

                                prop = policy.getProperty(PASSCODES_MIN_UPPERCASE_LETTERS);
                                if (prop != null) {
                                    propMinUppercaseChars = ParseInt(prop.getValue());
                                }
                            }
                            // Any positive minimum selects COMPLEX. For example, requiring
                            // alphanumeric with minsymbol 1 gives COMPLEX, while requiring
                            // alphanumeric with all minimums 0 keeps the ALPHANUMERIC set earlier.
                            if (propMinChars > 0 || propMinSymbol > 0 || propMinNumeric > 0 || propMinComplexChars > 0
                                    || propMinLowercaseChars > 0 || propMinUppercaseChars > 0) {
                                mLogger.debug("DPM complex password quality requirement in effect");
                                DPM.setPasswordQuality(deviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                            } else if (!propRequireAlphaNumeric.equalsIgnoreCase("true")) {
                                DPM.setPasswordQuality(deviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                            }

                            // Each minimum is applied only when positive, so 0 or -1 leaves the
                            // device's current value for that minimum untouched.
                            if (propMinComplexChars > 0) {
                                DPM.setPasswordMinimumNonLetter(deviceAdmin, propMinComplexChars);
                            }
                            if (propMinLowercaseChars > 0) {
                                DPM.setPasswordMinimumLowerCase(deviceAdmin, propMinLowercaseChars);
                            }

                            if (propMinUppercaseChars > 0) {
                                DPM.setPasswordMinimumUpperCase(deviceAdmin, propMinUppercaseChars);
                            }

                            if (propMinChars > 0) {
                                DPM.setPasswordMinimumLetters(deviceAdmin, propMinChars);
                            }

                            if (propMinSymbol > 0) {
                                DPM.setPasswordMinimumSymbols(deviceAdmin, propMinSymbol);
                            }

                            if (propMinNumeric > 0) {
                                DPM.setPasswordMinimumNumeric(deviceAdmin, propMinNumeric);
                            }

                            if (propPinHistory > 0) {
                                DPM.setPasswordHistoryLength(deviceAdmin, propPinHistory);
                            }

                            if (propMaxPinAgeInDays > 0) {
                                // Days are converted to milliseconds with long arithmetic: 30 days
                                // gives 2,592,000,000 ms, which is beyond the int range, hence the
                                // 24L.
                                DPM.setPasswordExpirationTimeout(deviceAdmin, propMaxPinAgeInDays * 24L * 3600L * 1000L);
                            }
					}
					// Runs even when the admin is inactive, so the password check happens on every
					// call with a policy.
					handlePasscodePolicy(DPM);
			}
		}
        catch (Exception ex) {
			ex.printStackTrace();
		}

	} // enforcePolicy


	/**
	 * Resets only minimum length and quality; the other minimums, the history, the expiry, the
	 * lock timeout and the wipe threshold stay as last set.
	 */
	public static void unEnforcePolicy(Context context){
		// turn off passcode restriction when deactivate
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm != null) {
			ComponentName deviceAdmin = new ComponentName(context, DeviceAdmin.class);
            dpm.setPasswordMinimumLength(deviceAdmin, 0);
            dpm.setPasswordQuality(deviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		}
	}

	private int ParseInt(String  propValue)
	{
		// -1 is the result for null or unparsable text, and callers skip it through their >= 0 or
		// > 0 checks.
		int ret = -1;

		try{
			ret = Integer.valueOf(propValue);
		}
		catch(Exception e){
		}
		return ret;
	}

	protected void handlePasscodePolicy(DevicePolicyManager DPM)
	{
		Context context = APIFactory.getApplicationContext();
		// isActivePasswordSufficient compares the current device password against the requirements
		// set for this admin.
		boolean bPasswordSufficient = DPM.isActivePasswordSufficient();
		if(bPasswordSufficient == false){
			Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Checking resolveActivity first avoids ActivityNotFoundException when nothing handles
			// the intent. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
			// the application context rather than from an Activity.
			if (intent.resolveActivity(context.getPackageManager()) == null) {
				// No one can handle out intent, hence don't open the settings app
				needOpenSettingsApp = false;
			} else {
				context.startActivity(intent);
				// The flag becomes true only when policy.app.settings allows Settings, since it
				// stores the negation of getRestrictionSettings.
				needOpenSettingsApp = !getRestrictionSettings();
			}
		}
	}

	/**
	 * Returns true when there is no restriction policy or no settings property, matching the
	 * allowed-by-default parsing in the restrictions enforcement.
	 */
	protected boolean getRestrictionSettings(){
		IPolicy rp = APIFactory.getPolicyApi().getApplicationRestrictionPolicy();
		boolean propSettings = true;
		if (rp != null) {
			Property prop;
			prop = rp.getProperty("policy.app.settings");
			if (prop != null) {
				//NOTE - value=true means its ok to use settings...
				propSettings = Boolean.valueOf(prop.getValue()).booleanValue();
			}
		}
		return propSettings;
	}
}
