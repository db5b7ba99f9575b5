/*
 * Triggers a sync when the device IP address changes, provided the broadcast_enabled property
 * contains 1. On the shared single-thread executor it first checks for a connected active network.
 * It then reads the stored user_ip_address, stores the current address from getLocalIpAddress, and
 * calls sync only when both values exist and differ.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IPAddressChangeReceiver extends BroadcastReceiver
{

	private static final String LOG_KEY = ANSNetworkConnectivityReceiver.class.getName();
	private static com.veltatia.android.utils.Logger logger = Logger.getLogger(IPAddressChangeReceiver.class);

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		APIFactory.getSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String broadcastEnabled = APIFactory.getPropertyStoreApi().getItem("broadcast_enabled");
				// Uses contains rather than equals, so any value with a 1 anywhere in it enables
				// the check.
				if (broadcastEnabled != null && broadcastEnabled.contains("1")){
					ConnectivityManager connmgr = (ConnectivityManager)
							context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = connmgr.getActiveNetworkInfo();
					if (ni != null && ni.isConnected()) {
						String lastIPaddr = APIFactory.getPropertyStoreApi().getItem("user_ip_address");
						String CurrIpAddr = getLocalIpAddress();
						// The new address is stored before the comparison, so the next broadcast
						// compares against it. On the first run the stored value is null and no
						// sync happens.
						APIFactory.getPropertyStoreApi().setItem("user_ip_address",CurrIpAddr);
						logger.debug("lastIPaddr : " + lastIPaddr);
						logger.debug("CurIpAddr  : " + CurrIpAddr);
						if (lastIPaddr != null && CurrIpAddr != null && !lastIPaddr.equals(CurrIpAddr)) {
							Log.d(LOG_KEY, "calling sync on change in IP address");
							APIFactory.getSyncAPI().sync();
						}
					}
				}
			}
		});
	}

	/*
       *	Returns the first non-loopback IP address of the device
        */

	public String getLocalIpAddress() {
		try {
			// Interfaces and their addresses are walked in enumeration order, and the first
			// non-loopback address of any family is returned. An IPv6 address can therefore be
			// chosen if it comes first. Any exception is logged and null is returned.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					inetAddress.getHostAddress();
					inetAddress.getHostName();
					if (!inetAddress.isLoopbackAddress())
					{
                             return inetAddress.getHostAddress().toString();
                    }
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		return null;
	}
}
