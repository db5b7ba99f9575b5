/*
 * Static factory that builds a new adapter on every call, one for each device data source, and
 * returns all of them typed as IPhoneAdapter so callers never name the concrete classes.
 */
package com.veltatia.android.adapter;

import com.veltatia.android.adapter.impl.BatteryAdapter;
import com.veltatia.android.adapter.impl.BluetoothAdapter;
import com.veltatia.android.adapter.impl.PhoneAdapter;
import com.veltatia.android.adapter.impl.WifiAdapter;

/**
 * Provides a simple factory for creating query implementations
 */
public class AdapterFactory
{
	public static IPhoneAdapter createBluetooth()
	{
		return new BluetoothAdapter();
	}
	
	public static IPhoneAdapter createWifi()
	{
		return new WifiAdapter();
	}
	
	public static IPhoneAdapter createPhone()
	{
	    return new PhoneAdapter();
	}
	
	public static IPhoneAdapter createBattery()
	{
	    return new BatteryAdapter();
	}
}
