/*
 * A base Android Activity that keeps one IContext of named Property values for a phone adapter to
 * fill and hand out. Subclasses write into that context in queryContext. run() replaces the stored
 * context with the result of queryContext, passing the Android context given to setAndroidContext.
 * getLastContext returns the same object, so every caller shares it. initContext seeds an entry
 * from the persistent property store, or from a default when the store has no value.
 */
package com.veltatia.android.adapter.impl;

import android.app.Activity;
import android.content.Context;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPropertyStoreAPI;
import com.veltatia.android.callback.IContextCallback;
import com.veltatia.android.utils.Property;

/**
 * An Abstract description of the adapter concept. All phone specific adapters must inherit from this class
 */
@SuppressWarnings("deprecation")
public abstract class AbstractAdapter extends Activity implements IPhoneAdapter {

	// The contexts to be returned by this adapter
	private IContext phoneContext = new PhoneContext();
	// The callback handle
	public IContextCallback callback;
	// Android Context
	private Context androidContext;

	/**
	 * Registers a callback
	 */
	public void registerCallback(IContextCallback newCallback) {
		callback = newCallback;
	}

	/**
	 * Default constructor
	 */
	public AbstractAdapter() {
		super();
	}

	/**
	 * Refreshes the phoneContext of this adapter by querying it again
	 */
	public void run() {
		// The result of queryContext replaces the shared context. If setAndroidContext was never
		// called, null is passed, and the subclasses shown then fall back to the application
		// context.
		phoneContext = queryContext(androidContext);
	}

	/**
	 * Returns the current set of phoneContext
	 * 
	 * @return IContext
	 */
	public IContext getLastContext() {
		return phoneContext;
	}

	/**
	 * Seeds one property into the shared context. A stored value wins over defaultValue, so a
	 * value saved earlier survives a restart of the adapter.
	 */
	public boolean initContext(String propertyName, String defaultValue) {
		IPropertyStoreAPI storeApi = null;
		boolean firstUse = false;
		storeApi = APIFactory.getPropertyStoreApi();
		if (storeApi != null) {
			String currentValue = storeApi.getItem(propertyName);
			if (currentValue != null) {
				phoneContext.update(new Property(propertyName, currentValue));
			} else {
				// The key is not in the store, so the default is used and the call counts as the
				// first use of this property.
				phoneContext.update(new Property(propertyName, defaultValue));
				firstUse = true;
			}
		}
		// If the property store API is unavailable, nothing is seeded and false is returned.
		return firstUse;
	}

	/**
	 * Invoked to initiate the context update process
	 */
	public void invokeCallback(IContext newContext) {
	}
	@Deprecated
	public Context getAndroidContext() {
		return this.androidContext;
	}
	@Deprecated
	public void setAndroidContext(Context androidContext) {
		this.androidContext = androidContext;
	}

}
