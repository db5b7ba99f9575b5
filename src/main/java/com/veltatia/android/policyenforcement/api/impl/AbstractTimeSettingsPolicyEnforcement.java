package com.veltatia.android.policyenforcement.api.impl;

import android.app.AlarmManager;
import android.content.Context;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

public abstract class AbstractTimeSettingsPolicyEnforcement
{
	private static Logger mLogger = Logger.getLogger(AbstractTimeSettingsPolicyEnforcement.class);

	/**
	 * Device specific methods to set time settings.
	 * Implement in device specific enforcement api
	 */
	public abstract void resetTimeSettings(Context context);
	
	public abstract void setNtpServerAddress(Context context, String value);
	

	public void enforcePolicy(Context context)
	{
		IPolicy policy = APIFactory.getPolicyApi().getTimeSettingsPolicy();
		if (policy != null)
		{
			mLogger.debug("Enforcing time settings policy");

			// extract properties
			boolean isTimeZoneSet = false;
			String timeZone = null;
			boolean isNtpSet = false;
			String ntpServer = null;

			Property prop = policy.getProperty("policy.time.manage.timezone");
			if (prop != null)
			{
				isTimeZoneSet = Boolean.valueOf(prop.getValue());
			}

			// do not read timezone if istimezoneset is false
			if (isTimeZoneSet)
			{
				prop = policy.getProperty("policy.time.timezone");
				if (prop != null)
				{
					timeZone = prop.getValue();
				}
			}

			prop = policy.getProperty("policy.time.manage.ntp");
			if (prop != null)
			{
				isNtpSet = Boolean.valueOf(prop.getValue());
			}

			// do not read ntp details if isNtpSet is false
			if (isNtpSet)
			{
				prop = policy.getProperty("policy.time.ntpserver");
				if (prop != null)
				{
					ntpServer = prop.getValue();
				}
			}

			// enforce timezone setting
			if (isTimeZoneSet)
			{
				if (timeZone != null && !timeZone.isEmpty())
				{
					setDeviceTimeZone(context, timeZone);
				}
			}

			// ntp details
			if (isNtpSet)
			{
				if (ntpServer != null && !ntpServer.isEmpty())
				{
					setNtpServerAddress(context, ntpServer);
				}
			}
		}
	}

	public void unEnforcePolicy(Context context)
	{
		resetTimeSettings(context);
	}

	/**
	 * Set the time zone of the device to the time zone passed, using the
	 * AlarmManager.
	 * 
	 * @param timeZone
	 */
	protected void setDeviceTimeZone(Context context, String timeZone)
	{
		try {
			AlarmManager am = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.setTimeZone(timeZone);
			mLogger.debug("Timezone set successfully " + timeZone);
		} catch (Exception e) {
			e.printStackTrace();
			mLogger.error("Unable to set timezone", e);
		}
	}
}
