/*
 * Declares the contract for a store of remotely connected Bluetooth devices, plus the shared key
 * names and value names its implementations use. Implementations take connection broadcasts
 * through updateFromReiver, write their state through saveToContext, and tell registered
 * RemoteBluetoothEventCallback objects when that state changes.
 */
package com.veltatia.android.api;

import android.content.Intent;

import com.veltatia.android.adapter.IContext;

import java.util.List;

/**
 * A RemoteBTDeviceStore remembers what Bluetooth devices are connected-to remotely.
 *
 */
public interface RemoteBTDeviceStore{
	/**
	 * A MAC address.
	 */
	static final String MAC = "MAC";
	/**
	 * The name of a MAC.
	 */
	static final String NAME = "Name";
	/**
	 * A connected Bluetooth serviceType.
	 */
	static final String SERVICE_TYPE = "serviceType";
	/**
	 * A connected Bluetooth deviceType.
	 */
	static final String DEVICE_TYPE = "deviceType";
	/**
	 * Value names for a device's service type; the interface only declares them and does not
	 * itself say which field they fill.
	 */
	static final String AUDIO = "AUDIO";
	static final String CAPTURE = "CAPTURE";
	static final String INFORMATION = "INFORMATION";
	static final String NETWORKING = "NETWORKING";
	static final String OBJECT_TRANSFER = "OBJECT_TRANSFER";
	static final String POSITIONING = "POSITIONING";
	static final String RENDER = "RENDER";
	static final String TELEPHONY = "TELEPHONY";
	/**
	 * The Features that this Store keeps track of.
	 */
	static final String[] FEATURS = {MAC, NAME, DEVICE_TYPE, SERVICE_TYPE};
	
	/**
	 * Holds the same four keys as FEATURS but with SERVICE_TYPE before DEVICE_TYPE, so code that
	 * walks one array by index gets a different field order from the other.
	 */
	static final String[] FEATURSONSDK16 = {MAC, NAME, SERVICE_TYPE, DEVICE_TYPE};
	/**
	 * These two strings match the values of the standard Android ACL connect and disconnect
	 * broadcast actions.
	 */
	static final String ANDROID_BLUETOOTH_DEVICE_ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
	static final String ANDROID_BLUETOOTH_DEVICE_ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";

	public abstract void saveToContext(final IContext context);

	public abstract void updateFromReiver(final Intent intent);

	public abstract void registerCallback(final RemoteBluetoothEventCallback callback);

	public abstract void removeCallback(final RemoteBluetoothEventCallback callback);

	/**
	 * Overload that also takes a list of peripheral strings.
	 */
	public abstract void saveToContext(final IContext context, final List<String> peripherals);

	public abstract void onNetworkConnected();
}
