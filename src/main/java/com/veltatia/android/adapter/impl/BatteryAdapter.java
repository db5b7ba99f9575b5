/*
 * Publishes the device's battery charge into the shared adapter context. queryContext reads the
 * percentage through Utils and writes it under three wles.Battery keys, then reports completion to
 * the registered callback. updateContext and deleteContext only act on names that start with
 * wles.Battery. The private helpers read the sticky battery broadcast directly.
 */
package com.veltatia.android.adapter.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.Utils;

public class BatteryAdapter extends AbstractAdapter implements IPhoneAdapter {

	public BatteryAdapter() {
		super();

	}

	/**
	 * registerCallback must have been called first, because the completion report below uses
	 * callback without a null check.
	 */
	public IContext queryContext(Context androidContext) {
		/* Build Battery Charge Level */
		if (androidContext == null)
			androidContext = APIFactory.getApplicationContext();
		IContext myContext = this.getLastContext();
		String percentValue = null;
		try {
			// Any exception leaves percentValue null, so the battery keys keep their previous
			// values.
			percentValue = Utils.getBatteryPercentRemaining(androidContext);
		} catch (Exception e) {
			e.getMessage();
		}
		if (percentValue != null) {
			// The same reading goes under three keys, and only this one gets a percent sign: "80"
			// becomes "80%" here and stays "80" in the other two.
			myContext.update(new Property("wles.BatteryPowerRemaining",
				percentValue + "%"));
			myContext.update(new Property("wles.BatteryCharge", percentValue));
			myContext.update(new Property("wles.BatteryLevel", percentValue));
		}
		callback.processComplete("BatteryAdapter");
		return myContext;
	}

	/**
	 * Returns the current charging state of the phone
	 * 
	 * @return "CHARGING", "NOT CHARGING" or an empty string
	 */
	private String getBatteryState() {
		// Registering with a null receiver only returns the last sticky battery intent, so no
		// receiver has to be unregistered later.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		String toReturn = "";

		// Are we charging?
		if (status > 0) {
			switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				toReturn = "CHARGING";
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				toReturn = "NOT CHARGING";
				break;
			}
		}

		return toReturn;
	}

	private String getBatteryPercentRemaining() {

		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		float percent = 0;
		if ((level > 0) && (scale > 0)) {
			// The division is done on integers before the float conversion. For example, level 1
			// and scale 3 give 100 / 3 = 33, so the method returns "33.0".
			percent = (level * 100) / scale;
			return percent + "";
		} else {
			return "";
		}
	}

	/**
	 * Stores any wles.Battery property as given and ignores every other name. It always returns
	 * false.
	 */
	public boolean updateContext(String propertyName, String newValue) {

		boolean broadcast = false;
		if (propertyName.startsWith("wles.Battery")) {
			IContext myContext = this.getLastContext();
			myContext.update(new Property(propertyName, newValue));
		}

		return broadcast;
	}

	public boolean deleteContext(String propertyName) {

		boolean broadcast = false;
		// Returns true whenever the prefix matches, even if no such property was present.
		if (propertyName.startsWith("wles.Battery")) {
			IContext myContext = this.getLastContext();
			myContext.remove(propertyName);
			broadcast = true;
		}
		return broadcast;
	}

}
