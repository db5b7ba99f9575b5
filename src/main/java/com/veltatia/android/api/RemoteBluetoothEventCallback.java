package com.veltatia.android.api;

/**
 * Implementations of the {@link RemoteBluetoothEventCallback} are registered with a {@link RemoteBTDeviceStore} to
 * received events related to the state of remotely connected Bluetooth devices.
 */
public interface RemoteBluetoothEventCallback {

	/**
	 * If a {@code RemoteBluetoothEventCallback} is associated with a {@link RemoteBTDeviceStore} then an
	 * {@code onChange} message will be sent every time the {@link RemoteBTDeviceStore} has changed its
	 * Bluetooth state.  
	 * 
	 * @see RemoteBluetoothEventCallback
	 * 
	 */
	public void onChange();
}
