/*
 * Collects device identity and build facts into the shared adapter context and keeps a watch list
 * of file properties. The constructor seeds mdm.token and one entry per file-pushing policy that
 * has a last file name. queryContext overwrites a fixed set of hardware, OS, telephony and
 * location keys on every call. updateContext accepts changes only to entries already in the
 * context or to File.SD_, File.USR_ and File.CUSTOM_ names, which lets it act as a filter for
 * which properties this adapter owns. Some values come from hidden platform methods called through
 * reflection, with plain Build fields as fallbacks.
 */
package com.veltatia.android.adapter.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.R;
import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.impl.AbstractFilePushingPolicyEnforcement;
import com.veltatia.android.utils.Property;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhoneAdapter extends AbstractAdapter implements IPhoneAdapter {

	/**
	 * Seeding happens at construction, so these keys exist before the first queryContext and
	 * updateContext recognizes them.
	 */
	public PhoneAdapter() {  
		super(); 
		initContext("mdm.token", "");
		// A null policy list skips file seeding and leaves only mdm.token.
		List<IPolicy> liFilePushingPolicies = APIFactory.getPolicyApi().getFilePushingPolicies();
		if (liFilePushingPolicies != null) { 
			for (IPolicy filePolicy : liFilePushingPolicies) {
				Property pLastFileName = filePolicy.getProperty("policy.last.file.name");
				if (pLastFileName != null) {
					String sFilePrefix = AbstractFilePushingPolicyEnforcement.getFilePrefix(filePolicy);
					if (sFilePrefix != null) {
						// Custom files are keyed by their local path plus the file name instead of
						// the prefix. A policy with no stored path adds no entry.
						if (sFilePrefix.equals("File.CUSTOM_")) {
							String sPath = ""; 
							Property pLastFilePath = filePolicy.getProperty("policy.last.file.path");
							if (pLastFilePath != null && pLastFilePath.getValue() != null)
								sPath = pLastFilePath.getValue();
							
							if (sPath.length() > 0) {
								initContext(AbstractFilePushingPolicyEnforcement.getLocalFilePath(sPath) + pLastFileName.getValue(), "");
							}
						}
						else {
							// For example, the prefix File.SD_ with the name a.txt gives the key
							// File.SD_a.txt, with an empty default when the store has no value.
							initContext(sFilePrefix + pLastFileName.getValue(), "");
						}
					}
				}
			}
		}
	}

	public IContext queryContext(Context androidContext) {

		if (androidContext == null)
			androidContext = APIFactory.getApplicationContext();
		IContext myContext = this.getLastContext();
		myContext.update(new Property("Phone.Mfr", getPhoneManufacturer()));
		myContext.update(new Property("ModelName", getPhoneModel()));
		// The SerialNumber key holds the Settings.Secure ANDROID_ID, not the hardware serial,
		// which goes under Phone.SerialNumber.
		myContext.update(new Property("SerialNumber", getAndroidId(androidContext)));
		myContext.update(new Property("Phone.OsVer", getPhoneOsVersion()));
		myContext.update(new Property("Phone.OS.BuildNumber", getPhoneBuildNumber()));
		myContext.update(new Property("Phone.OS.BuildDate", getPhoneBuildDate()));
		myContext.update(new Property("EnablerVer", getEnablerVersion(androidContext)));
		myContext.update(new Property("Phone.IMEI", getPhoneId(androidContext)));
		myContext.update(new Property("Phone.Number", getPhoneNumber(androidContext)));
		myContext.update(new Property("Phone.OsType", getPhoneOsType()));
		myContext.update(new Property("Phone.SerialNumber", getPhoneSerialNumber()));
		myContext.update(new Property("DeviceHostName", getHostName()));
		// This reads back whatever is currently saved in the property store under the same key, so
		// the value is only as fresh as the last write there.
		myContext.update(new Property("wles.GPS.snapshot", getLastLocation()));
		// Unlike the battery and Bluetooth adapters, this one checks for a missing callback.
		if (callback != null) {
			callback.processComplete("PhoneAdapter");
		}
		return myContext;
	}

	private String getLastLocation() {
		
		return APIFactory.getPropertyStoreApi().getItem("wles.GPS.snapshot");
	}

	private String getEnablerVersion(Context androidContext) {

		return AvalancheApplication.getAppVersion();

	}

	private String getAndroidId(Context androidContext) {
		return Settings.Secure.getString(androidContext
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private String getPhoneId(Context androidContext) {

		String toReturn = null;
		TelephonyManager telephonyManager = (TelephonyManager) androidContext
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Returns an empty string when the manager exists but gives no ID, and null when there
			// is no telephony service.
			toReturn = telephonyManager.getDeviceId();
			if (toReturn == null)
				toReturn = "";
		}
		return toReturn;
	}

	private String getPhoneNumber(Context androidContext) {

		String toReturn = null;
		TelephonyManager telephonyManager = (TelephonyManager) androidContext
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			toReturn = telephonyManager.getLine1Number();
			if (toReturn == null)
				toReturn = "";
		}
		return toReturn;
	}

	@SuppressLint("SimpleDateFormat")
	private String getPhoneTime() {
		Date aDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		return (formatter.format(aDate.getTime()));
	}

	private String getPhoneManufacturer() {
		String result = android.os.Build.MANUFACTURER;
		// An emulator or unnamed build reporting "unknown" is shown as Android.
		if (result == null || result.equals("unknown")) {
			result = "Android";
		}

		return result;
	}

	private String getPhoneModel() {
		String result = android.os.Build.MODEL;
		// The emulator model name "sdk" is shown as GENERIC.
		if (result == null || result.equals("sdk")) {
			result = "GENERIC";
		}

		return result;
	}

	private String getPhoneOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	private String getPhoneBuildDate() {

		// Build.TIME is the build time in milliseconds since the epoch, written as a decimal
		// string.
		return String.valueOf(Build.TIME);

	}

	private String getPhoneBuildNumber() {

		return Build.DISPLAY;

	}

	private String getPhoneOsType() {
		return "Android";
	}

	/**
	 * A name already in the context is a watch-list entry and is always accepted. The stored value
	 * is replaced only when it differs, with a stored null compared as "". File-prefixed names are
	 * accepted even when new. The return value is true when this adapter took the property.
	 */
	public boolean updateContext(String propertyName, String newValue) {
		boolean handled = false; // true if this adapter handled the property
		IContext myContext = this.getLastContext(); // Retrieval of Properties
													// list by calling
													// getLastContext
		Property property = myContext.get(propertyName); // get entry from watch
															// list
		if (property != null) { // Check for null(i.e. only process watch list
								// entries)
			String tempValue = "";
			if (property.getValue() != null)
				tempValue = property.getValue();
			if (!tempValue.equals(newValue))
				myContext.update(new Property(propertyName, newValue));
			handled = true;

		} else if (propertyName.startsWith("File.SD_")
				|| propertyName.startsWith("File.USR_") || propertyName.startsWith("File.CUSTOM_")) {
			myContext.update(new Property(propertyName, newValue));
			handled = true;
		}

		return handled;
	}

	/**
	 * Removes any name, present or not, and always returns true.
	 */
	public boolean deleteContext(String propertyName) {

		IContext myContext = this.getLastContext();
		myContext.remove(propertyName);
		return true;
	}

	private String getPhoneSerialNumber() {

		Class<?> c = null;
		Method get = null;
		String sn = null;
		try {
			// Reads ril.serialnumber through the hidden SystemProperties.get(key, default) with
			// "unknown" as the default. Any reflection failure leaves sn null.
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class, String.class);
			sn = (String) get.invoke(c, "ril.serialnumber", "unknown");
		} catch (ClassNotFoundException e) {
			e.getMessage();
		} catch (NoSuchMethodException e) {
			e.getMessage();
		} catch (InvocationTargetException e) {
			e.getMessage();
		} catch (IllegalAccessException e) {
			e.getMessage();
		}

		// A null, empty or "unknown" result falls back to Build.SERIAL.
		if (TextUtils.isEmpty(sn) || sn.equals("unknown")) {
			sn = android.os.Build.SERIAL;
		}

		return sn;
	}

	private String getHostName() {
		String host;
		try {
			// Calls the private static Build.getString for net.hostname. Any failure, including a
			// null result from toString, yields the localized unknown string resource read through
			// this Activity.
			Method getString = Build.class.getDeclaredMethod("getString", String.class);
			getString.setAccessible(true);
			host = getString.invoke(null, "net.hostname").toString();
		} catch (Exception e) {
			e.getMessage();
			host = getString(R.string.unknown);
		}
		return host;
	}
	
	private final String CLASS_NAME = "android.os.SystemProperties";
	private final String METHOD_NAME = "get";
	private final String KEY_NAME = "ril.serialnumber";
}
