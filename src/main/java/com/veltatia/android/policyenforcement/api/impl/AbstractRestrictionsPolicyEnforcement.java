/*
 * Reads the application restriction policy and turns its properties into calls on the shared
 * PolicyEnforcementService singleton, then starts or stops one background
 * RestrictApplicationThread. enforcePolicy always clears every restriction first and then parses
 * each flag. In kiosk mode it applies only the kiosk package and its whitelist; otherwise it
 * pushes the blacklist and every per-app flag. The keys of restrictions in force are gathered as
 * it goes and persisted last. Static helpers build package lists either from indexed policy keys
 * or from PackageManager intent queries, and unEnforcePolicy sets the per-app flags back to
 * allowed and ends kiosk mode.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.threads.RestrictApplicationThread;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses get the full policy pass from enforcePolicy and may override the protected
 * enableEnforcement and disableEnforcement hooks that start and stop the restriction thread.
 */
public abstract class AbstractRestrictionsPolicyEnforcement {

	/** Logger used to log messages from this class. */
	private static Logger mLogger = Logger.getLogger(AbstractRestrictionsPolicyEnforcement.class);

	/** Thread performing specific restrictions. */
	private static RestrictApplicationThread mRestrictApplicationThread = null;

	/** The PID for the Settings app. */
	public static final String PID_SETTINGS = "com.android.settings";

	/**List of packages to ignore that match the pattern for an email client, but are in reality not email clients.*/
	private static final List<String> EMAIL_CLIENT_IGNORE_LIST = Collections.unmodifiableList(Arrays.asList(
			"com.mobisystems.fileman",
			"com.android.bluetooth",
			"com.android.nfc",
			"com.google.android.apps.docs"
	));

	/***
	 * Applies all restriction policies
	 *
	 * @param context
	 */
	public void enforcePolicy(Context context)
	{

		// Feature flags default to the allowed state (true), so a missing property leaves that
		// feature unrestricted; encryptSdcard and kioskMode default to off. propCamera needs no
		// default because it is only read inside its own branch.
		boolean propCamera;
		boolean propInstall = true;
		boolean propUTube = true;
        boolean propSafari = true;
        boolean propSettings = true;
        boolean encryptSdcard = false;
        boolean propCatWeb = true;
        boolean propCatMail = true;
        boolean kioskMode = false;
        boolean propGoogleSearch = true;

        String kioskPackage;

        PolicyEnforcementService policyEnforcementService = PolicyEnforcementService.getInstance();
        // Clearing first means each call rebuilds the restriction set from scratch, so anything
        // the policy no longer names stays lifted.
        policyEnforcementService.clearAllRestrictions();
        // Holds the policy keys of restrictions actually in force; it is written to storage only
        // when a policy exists.
        List<String> enforcedRestrictions = new ArrayList();

        //Here we set restrictions based on the particular property
        // e.g. if UTube property is set to false then block the UTube client
		IPolicy policy = APIFactory.getPolicyApi().getApplicationRestrictionPolicy();
        // A null policy means no restriction policy is assigned: the clear above still stands and
        // the enforcement thread is stopped.
        if (policy != null) {
            Property prop;

            prop = policy.getProperty("client.admin.password");
            if (prop != null) {
                policyEnforcementService.setClientPw(prop.getValue());
                // The password key is recorded whenever the property exists, whatever its value.
                enforcedRestrictions.add("client.admin.password");
            }

            prop = policy.getProperty("policy.app.kioskmode");
            if (prop != null) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other text,
                // including an empty value, gives false.
                kioskMode = Boolean.valueOf(prop.getValue()).booleanValue();
                policyEnforcementService.setKioskMode(kioskMode);
                // setKioskMode receives both true and false, but the key is recorded only when
                // kiosk mode is on.
                if (kioskMode == true) {
                    enforcedRestrictions.add("policy.app.kioskmode");
                }
            }

            prop = policy.getProperty("policy.app.camera");
            if (prop != null) {
                //NOTE - value=true means its ok to use the camera....
                propCamera = Boolean.valueOf(prop.getValue()).booleanValue();
                try {
                    // check if we have a built in camera
                    // if so, only then enforce camera usage restriction
                    PackageManager pm = context.getPackageManager();
                    // The camera restriction is applied only on devices that report a camera
                    // feature; otherwise it is neither enforced nor recorded. Any exception is
                    // logged so the remaining properties are still processed.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        policyEnforcementService.enforcePolicyAppCamera(propCamera);
                        if (propCamera == false) {
                            enforcedRestrictions.add("policy.app.camera");
                        }
                    }
                } catch (Exception ex) {
                    mLogger.error(ex);
                }
            }

            // Unlike the camera, this and the following flags are only parsed and recorded here;
            // they reach the service in the non-kiosk branch below.
            prop = policy.getProperty("policy.app.utube");
            if (prop != null) {
                //NOTE - value=true means its ok to use UTube...
                propUTube = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propUTube == false) {
                    enforcedRestrictions.add("policy.app.utube");
                }
            }

            prop = policy.getProperty("policy.app.safari");
            if (prop != null) {
                //NOTE - value=true means its ok to use SAFARI...
                propSafari = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propSafari == false) {
                    enforcedRestrictions.add("policy.app.safari");
                }
            }

            prop = policy.getProperty("policy.app.googlesearch");
            if (prop != null) {
                //NOTE - value=true means its ok to user Google Search...
                propGoogleSearch = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propGoogleSearch == false) {
                    enforcedRestrictions.add("policy.app.googlesearch");
                }
            }

            prop = policy.getProperty("policy.app.settings");
            if (prop != null) {
                //NOTE - value=true means its ok to use settings...
                propSettings = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propSettings == false) {
                    enforcedRestrictions.add("policy.app.settings");
                }
            }

            prop = policy.getProperty("policy.app.disk.encryption");
            if (prop != null) {
                // This flag has the opposite sense to the others: true demands encryption, so the
                // key is recorded on true.
                encryptSdcard = Boolean.valueOf(prop.getValue()).booleanValue();
                if (encryptSdcard == true) {
                    enforcedRestrictions.add("policy.app.disk.encryption");
                }
            }

            prop = policy.getProperty("policy.app.install");
            if (prop != null) {
                //NOTE - value=true means its ok to use install...
                propInstall = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propInstall == false) {
                    enforcedRestrictions.add("policy.app.install");
                }
            }

            prop = policy.getProperty("policy.app.allow.category.web");
            if (prop != null) {
                //NOTE - value=true means its ok to use category web...
                propCatWeb = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propCatWeb == false) {
                    enforcedRestrictions.add("policy.app.allow.category.web");
                }
            }

            prop = policy.getProperty("policy.app.allow.category.mail");
            if (prop != null) {
                //NOTE - value=true means its ok to use category mail...
                propCatMail = Boolean.valueOf(prop.getValue()).booleanValue();
                if (propCatMail == false) {
                    enforcedRestrictions.add("policy.app.allow.category.mail");
                }
            }


            // In kiosk mode none of the parsed per-app flags or the blacklist is passed to the
            // service, though their keys may already be in enforcedRestrictions. Without the
            // package-name property nothing kiosk-specific is set at all.
            if (kioskMode) {
                //
                //its possible to enable kiosk mode and not set the kiosk mode app...
                // if we don't have the kiosk mode app we do nothing...
                //also if we have kiosk mode on there is no other restriction that is set here
                prop = policy.getProperty("policy.app.kioskpackagename");
                if (prop != null) {
                    kioskPackage = prop.getValue();
                    policyEnforcementService.setKioskPackage(kioskPackage);
                    // The whitelist is read from indexed keys in the same way as the blacklist.
                    List<String> appOfKioskModeList = getKioskWhiteListPackages(policy);
                    policyEnforcementService.addKioskModeWhiteListApps(appOfKioskModeList);
                }
            } else {
                //we are not in kiosk mode... make sure to clear the kiosk apps
                policyEnforcementService.setKioskPackage("");

                // An empty kiosk package was set just above, so a previous kiosk app no longer
                // applies when leaving kiosk mode.
                List<String> blackList = getBlackListPackages(policy);
                policyEnforcementService.addBlackListApps(blackList);

                // Each flag goes through as parsed, where true lifts the restriction; encryption
                // keeps its own sense, where true enforces it.
                policyEnforcementService.enforcePolicyAppSafari(propSafari);
                policyEnforcementService.enforcePolicyAppInstall(propInstall);
                policyEnforcementService.enforcePolicyAppUTube(propUTube);
                policyEnforcementService.enforcePolicyAppSettings(propSettings);
                policyEnforcementService.enforcePolicyAppGoogleSearch(propGoogleSearch);
                policyEnforcementService.enforcePolicyWebList(propCatWeb);
                policyEnforcementService.enforcePolicyAppMail(propCatMail);
                policyEnforcementService.enforcePolicyEncryptSDCard(encryptSdcard);
            }

            // The thread is started in both kiosk and normal mode, after the service is
            // configured, and before the enforced keys are persisted.
            enableEnforcement(context, policy);

            // Persist the settings
            policyEnforcementService.updateEnforcedRestrictionsStoreData(enforcedRestrictions);
        }
        else {
            // Stops the thread only; the restrictions were already cleared at the top of this
            // method.
            disableEnforcement(context);
        }
	}

	protected void enableEnforcement(Context context, IPolicy policy) {
		synchronized (this) {
			// A new thread is created only when there is none or the previous one has finished, so
			// repeated calls while it runs do nothing. It is initialised with the application
			// context from APIFactory, not with the context parameter.
			if ((mRestrictApplicationThread == null) || (mRestrictApplicationThread.isAlive() == false)) {
				mRestrictApplicationThread = new RestrictApplicationThread();
				mRestrictApplicationThread.initialize(APIFactory.getApplicationContext());
				mRestrictApplicationThread.start();
			}
		}
	}

	protected void disableEnforcement(Context context) {
		synchronized (this) {
			// The reference is dropped after stopThread so the next enableEnforcement builds a
			// fresh thread. A thread that has already ended stays referenced, and
			// enableEnforcement replaces it because isAlive is false.
			if ((mRestrictApplicationThread != null) && (mRestrictApplicationThread.isAlive() == true)) {
				mRestrictApplicationThread.stopThread();
				mRestrictApplicationThread = null;
			}
		}
	}

	/**
	 * get the list of black listed packages
	 *
	 * @param policy
	 * @return blackListPackages
	 */
	public static List<String> getBlackListPackages(IPolicy policy){
		List<String> blackListPackages = new ArrayList<>();

		// The count says how many indexed keys to read: for a count of "3" it looks up
		// policy.app.blacklist.0.package through policy.app.blacklist.2.package. Missing indices
		// are skipped, so the list can be shorter than the count. A missing, empty or non-positive
		// count gives an empty list, and a non-numeric count throws NumberFormatException to the
		// caller.
		Property prop = policy.getProperty("policy.app.blacklist.count");
		if(prop != null && !prop.getValue().isEmpty()){
			int count = Integer.valueOf(prop.getValue());
			if(count > 0){
				for(int i = 0; i < count; i++){
					String key = String.format("policy.app.blacklist.%d.package", i);
					Property appProp = policy.getProperty(key);
					if(appProp != null){
						String appPackage = appProp.getValue();
						blackListPackages.add(appPackage);
					}
				}
			}
		}
		return blackListPackages;
	}

	/**
	 * get the Kiosk Mode White List apps package Name
	 *
	 * @param policy
	 * @return kioskWhiteListPackages
	 */
	public static List<String> getKioskWhiteListPackages(IPolicy policy){
		List<String> kioskWhiteListPackages = new ArrayList<>();
		// Uses the same count-plus-index scheme as getBlackListPackages, with the
		// policy.app.kioskmode.whitelist prefix.
		Property prop = policy.getProperty("policy.app.kioskmode.whitelist.count");
		if(prop != null && !prop.getValue().isEmpty()){
			int count = Integer.valueOf(prop.getValue());
			if(count > 0){
				for(int i = 0; i < count; i++){
					String key = String.format("policy.app.kioskmode.whitelist.%d.package", i);
					Property appProp = policy.getProperty(key);
					if(appProp != null){
						String appPackage = appProp.getValue();
						kioskWhiteListPackages.add(appPackage);
					}
				}
			}
		}
		return kioskWhiteListPackages;
	}

	/**
	 * Use this method to get all browser package.
	 *
	 * @param context
	 * @return browserPackages
	 */
	public static List<String> getAllBrowserPackages(Context context){
		// To get all browser package install in this device
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		// ACTION_MAIN with CATEGORY_APP_BROWSER matches apps that declare themselves browsers.
		// Blank package names are dropped.
		mainIntent.addCategory(Intent.CATEGORY_APP_BROWSER);
		PackageManager pkgAppsManager = context.getPackageManager();
		List<ResolveInfo> pkgAppsList = pkgAppsManager.queryIntentActivities(mainIntent, 0);

		List<String> browserPackages = new ArrayList<String>();
		for (ResolveInfo resolveInfo : pkgAppsList) {
			String pName = resolveInfo.activityInfo.packageName;
			if(pName != null && pName.trim().length() > 0){
				browserPackages.add(pName);
			}
		}
		//add some broser package that not detected by the query
		browserPackages.add("mobi.mgeek.TunnyBrowser"); //Dolphin
		browserPackages.add("org.mozilla.firefox"); //Firefox
		browserPackages.add("com.opera.browser"); //Opera
		browserPackages.add("com.isaacwaller.wikipedia"); //Wikipedia
		browserPackages.add("nu.tommie.inbrowser"); // In Browser
		return browserPackages;
	}

    /**
     * Use this method to get all the email client packages.
     *
     * @param context
     * @return the email client packages to restrict
     */
    public static List<String> getEmailClientPackages(Context context){
        // To get all email package installed in this device
        HashSet<String> emailAppsToRestrict = new HashSet<String>();

        // A SENDTO intent with a mailto URI resolves to apps that compose email, which is what
        // identifies email clients here.
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
        emailSelectorIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        PackageManager pkgAppsManager = context.getPackageManager();
        List<ResolveInfo> emailApps = pkgAppsManager.queryIntentActivities(emailSelectorIntent, 0);

        for (ResolveInfo resolveInfo : emailApps) {
            String pName = resolveInfo.activityInfo.packageName;
            // All entries in the ignore list are lowercase, so comparing the lowercased package
            // name matches regardless of case. The HashSet removes duplicates between the query
            // results and the fixed names added below.
            if(pName != null && pName.trim().length() > 0 && !EMAIL_CLIENT_IGNORE_LIST.contains(pName.toLowerCase())){
                emailAppsToRestrict.add(pName);
            }
        }
        //add some well-known email client package that not detected by the query
        emailAppsToRestrict.add("com.android.email"); //stock Android Email
        // These packages are added only when the manufacturer string matches in any case and the
        // API level is 21 (LOLLIPOP) or higher.
        if (Build.MANUFACTURER.toLowerCase().equals("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            emailAppsToRestrict.add("com.samsung.android.email.ui"); //Samsung Email for 5.0 or higher
        }
        if (Build.MANUFACTURER.toLowerCase().equals("lge") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            emailAppsToRestrict.add("com.lge.email"); //LG Email for 5.0 or higher
        }
        emailAppsToRestrict.add("vtop.yahoo.mail"); //Yahoo Mail

        // The copy takes HashSet iteration order, so the order of the packages is unspecified.
        return new ArrayList<String>(emailAppsToRestrict);
    }

	/**
	 * Sets only browser, install, video, camera and search back to allowed and ends kiosk mode.
	 * Settings, web list, mail, encryption and the blacklist are left as they are, and the thread
	 * is not stopped here.
	 */
	public void unEnforcePolicy(Context context){
		//here we will turn off/restore all the restrictions

		PolicyEnforcementService policyEnforcementService = PolicyEnforcementService.getInstance();
		////turn off black list
		policyEnforcementService.enforcePolicyAppSafari(true);
		policyEnforcementService.enforcePolicyAppInstall(true);
		policyEnforcementService.enforcePolicyAppUTube(true);
		policyEnforcementService.enforcePolicyAppCamera(true);
		policyEnforcementService.enforcePolicyAppGoogleSearch(true);
		///// turn off kiosk mode
		policyEnforcementService.unenforceKioskMode();
	}
}
