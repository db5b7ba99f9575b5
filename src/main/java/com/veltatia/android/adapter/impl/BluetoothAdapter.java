/*
 * Publishes Bluetooth facts about the device into the shared adapter context. queryContext uses
 * the default Bluetooth adapter to set DeviceName, Bluetooth.Capable, Bluetooth.Enabled and, when
 * the radio is on, Bluetooth.Address. It then lets the Bluetooth device store add its own entries
 * and reports completion to the callback. updateContext and deleteContext only act on names that
 * start with Bluetooth.
 */
package com.veltatia.android.adapter.impl;

import android.content.Context;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

public class BluetoothAdapter extends AbstractAdapter implements IPhoneAdapter {

	private static Logger logger = Logger.getLogger(BluetoothAdapter.class);

	public BluetoothAdapter() {
		super();
	}

	/**
	 * A null default adapter means the device has no Bluetooth support, so none of the Bluetooth
	 * keys are written. The device store step still runs.
	 */
	public IContext queryContext(Context androidContext) {

		if (androidContext == null)
			androidContext = APIFactory.getApplicationContext();
		IContext myContext = this.getLastContext();

		android.bluetooth.BluetoothAdapter mBluetoothAdapter = android.bluetooth.BluetoothAdapter
				.getDefaultAdapter();

		if (mBluetoothAdapter != null) {
			/* DeviceName property-set based DeviceName from bluetooth */
			String deviceName = mBluetoothAdapter.getName();
			// A blank or null Bluetooth name leaves any earlier DeviceName in place.
			if (deviceName != null && deviceName.trim().length() > 0)
				myContext.update(new Property("DeviceName", deviceName));

			myContext.update(new Property("Bluetooth.Capable", Boolean.TRUE
					.toString()));
			myContext.update(new Property("Bluetooth.Enabled",
					getBluetoothEnabled().toString()));
			// The enabled state is read again here rather than reusing the value written just
			// above, so the radio can change state between the two reads.
			if (getBluetoothEnabled())
				myContext.update(new Property("Bluetooth.Address",
						getBluetoothAddress()));
		}
		// The device store always writes into the shared context, even without a Bluetooth
		// adapter. Then the callback is used without a null check, so one must already be
		// registered.
		APIFactory.getBtDeviceStore().saveToContext(this.getLastContext());
		callback.processComplete("BluetoothAdapter");
		return myContext;
	}

	/**
	 * Returns FALSE both when there is no adapter and when the adapter is switched off.
	 */
	private Boolean getBluetoothEnabled() {

		Boolean toReturn = Boolean.TRUE;

		// Start by getting the Bluetooth Adapter class
		android.bluetooth.BluetoothAdapter mBluetoothAdapter = android.bluetooth.BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// Let's see if the Bluetooth Adapter is on or off
			if (!mBluetoothAdapter.isEnabled()) {

				toReturn = Boolean.FALSE;
			}
		} else {
			toReturn = Boolean.FALSE;
		}
		return toReturn;
	}

	private String getBluetoothAddress() {
		// This all-zero fallback is returned when the adapter is missing or disabled, and when
		// getAddress throws.
		String toReturn = "00:00:00:00:00:00";
		try {
			android.bluetooth.BluetoothAdapter mBluetoothAdapter = android.bluetooth.BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter != null) {

				// Let's see if the Bluetooth Adapter is on or off
				if (mBluetoothAdapter.isEnabled()) {
					toReturn = mBluetoothAdapter.getAddress();
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage());
		}
		return toReturn;
	}

	/**
	 * Stores any property whose name starts with Bluetooth and ignores the rest. It always returns
	 * false.
	 */
	public boolean updateContext(String propertyName, String newValue) {
		if (propertyName.startsWith("Bluetooth")) {
			IContext myContext = this.getLastContext();
			myContext.update(new Property(propertyName, newValue));
		}

		return false;
	}

	public boolean deleteContext(String propertyName) {

		boolean broadcast = false;
		// Returns true whenever the prefix matches, whether or not the property existed.
		if (propertyName.startsWith("Bluetooth")) {
			IContext myContext = this.getLastContext();
			myContext.remove(propertyName);
			broadcast = true;
		}
		return broadcast;
	}
}
