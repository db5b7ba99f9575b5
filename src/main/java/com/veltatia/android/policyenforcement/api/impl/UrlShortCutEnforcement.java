/*
 * Creates and removes home-screen links to web pages by broadcasting launcher shortcut intents.
 * enforcePolicy installs one shortcut for each URL shortcut policy, using the policy's url and
 * label. unEnforcePolicy rebuilds the same name and view intent for a single policy and broadcasts
 * the uninstall action.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.List;

/**
 * Enforces URL shortcut policies
 */
public class UrlShortCutEnforcement {
	private static Logger logger = Logger.getLogger(UrlShortCutEnforcement.class);
	/**
	 * Each policy's url and label are read independently, and the url is normalised before
	 * setShortCut is called.
	 */
	public void enforcePolicy(Context context) {
		List<IPolicy> policies = APIFactory.getPolicyApi().getUrlShortCutPolicies();
		for (IPolicy policy : policies) {
			logger.info("Enforcing Url Policy");
			String url = null;
			String label = null;
			Property prop = policy.getProperty("policy.webclip.url");
			if (prop != null) {
				url = prop.getValue();
			}
			
			prop = policy.getProperty("policy.webclip.label");
			if (prop != null) {
				label = prop.getValue();
			}
			
			// a policy without its url makes no shortcut; the other policies go on
			if (url == null) {
				continue;
			}
			if (url.indexOf("http") == -1) {
				url = "http://" + url;
			}
			
			setShortCut(context, url, label);
		}
	}
	
	/**
	 * Rebuilds the label and view intent with the same normalisation as enforcePolicy so the
	 * launcher can match the shortcut created earlier.
	 */
	public void unEnforcePolicy(IPolicy policy){
		logger.info("Unenforcing Url Policy");
		Property prop = policy.getProperty("policy.webclip.url");
		String url = prop != null ? prop.getValue() : null;
		// a policy without its url made no shortcut
		if (url == null) {
			return;
		}

		if (url.indexOf("http") == -1) {
			url = "http://" + url;
		}
		prop = policy.getProperty("policy.webclip.label");
		String label = prop != null ? prop.getValue() : null;
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent (Intent.ACTION_VIEW).setData(Uri.parse(url)));
	    APIFactory.getApplicationContext().sendBroadcast(shortcut);
	}

	public void setShortCut(Context context, String url, String label){
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent (Intent.ACTION_VIEW).setData(Uri.parse(url)));
		    
		// The app's launcher icon is attached so every installed shortcut shows the same icon.
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(APIFactory.getApplicationContext(), R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		// Asks the launcher not to add a second shortcut when one with the same name and intent
		// already exists.
		shortcut.putExtra("duplicate", false);
		APIFactory.getApplicationContext().sendBroadcast(shortcut);
	}
}
