/*
 * Passes the system's Bluetooth connect, disconnect and adapter-state broadcasts to the remote
 * Bluetooth device store, which keeps the connected devices and tells its callbacks of changes.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;

public class RemoteBluetoothReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		APIFactory.getBtDeviceStore().updateFromReiver(intent);
	}
}
