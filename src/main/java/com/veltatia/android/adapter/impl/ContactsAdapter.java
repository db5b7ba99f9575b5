/*
 * An adapter for contact properties. It gathers nothing from the device. queryContext returns the
 * shared context unchanged and never calls the callback. updateContext and deleteContext store or
 * remove only names that start with Contact.
 */
package com.veltatia.android.adapter.impl;

import android.content.Context;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

public class ContactsAdapter extends AbstractAdapter implements IPhoneAdapter {

	private static Logger logger = Logger.getLogger(ContactsAdapter.class);

	public ContactsAdapter() {
		super();
	}

	public IContext queryContext(Context androidContext) {

		if (androidContext == null)
			androidContext = APIFactory.getApplicationContext();
		return this.getLastContext();
	}

	/**
	 * Writes the value for any Contact-prefixed name, always returns false, and ignores other
	 * names.
	 */
	public boolean updateContext(String propertyName, String newValue) {

		if (propertyName.startsWith("Contact")) {
			IContext myContext = this.getLastContext();
			myContext.update(new Property(propertyName, newValue));
		}

		return false;
	}

	public boolean deleteContext(String propertyName) {

		boolean broadcast = false;
		// Reports true for any Contact-prefixed name, even if the property was not present.
		if (propertyName.startsWith("Contact")) {
			IContext myContext = this.getLastContext();
			myContext.remove(propertyName);
			broadcast = true;
		}
		return broadcast;
	}

}
