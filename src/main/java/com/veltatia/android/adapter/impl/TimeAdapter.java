/*
 * Supplies the current time as the Time property of the shared adapter context. It rewrites the
 * property on each query and never calls the callback.
 */
package com.veltatia.android.adapter.impl;

import android.content.Context;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Property;

import java.sql.Timestamp;

/**
 * The time adapter
 */
public class TimeAdapter extends AbstractAdapter implements IPhoneAdapter {

	public TimeAdapter() {
		super();
	}

	public IContext queryContext(Context androidContext) {
		if (androidContext == null)
			androidContext = APIFactory.getApplicationContext();
		IContext myContext = this.getLastContext();

		// java.sql.Timestamp.toString gives local time as yyyy-mm-dd hh:mm:ss.fffffffff.
		Property myProperty = new Property("Time",
				new Timestamp(System.currentTimeMillis()).toString());
		myContext.update(myProperty);

		return myContext;
	}

	/**
	 * Changes only properties that already exist by setting the new value on the stored Property
	 * object itself before calling update. Unknown names are ignored, and the method always
	 * returns false.
	 */
	public boolean updateContext(String propertyName, String newValue) {

		IContext myContext = this.getLastContext();

		Property myProperty = myContext.get(propertyName);
		if (myContext.get(propertyName) != null) {
			myProperty.setValue(newValue);
			myContext.update(myProperty);
		}

		return false;
	}

	public boolean deleteContext(String propertyName) {

		boolean broadcast = false;
		// Returns true for any Time-prefixed name, whether or not it was present.
		if (propertyName.startsWith("Time")) {
			IContext myContext = this.getLastContext();
			myContext.remove(propertyName);
			broadcast = true;
		}
		return broadcast;
	}

}
