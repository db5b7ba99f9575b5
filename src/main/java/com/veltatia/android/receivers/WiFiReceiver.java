/*
 * Reapplies this app's configured Wi-Fi networks when the Wi-Fi radio turns on. Only
 * WIFI_STATE_CHANGED_ACTION with state ENABLED acts; other states, including the UNKNOWN default
 * for a missing extra, are ignored.
 */
package com.veltatia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policyenforcement.api.impl.WifiResetTask;
import com.veltatia.android.utils.Logger;

import java.util.List;

public class WiFiReceiver extends BroadcastReceiver {
	private static final Logger logger = Logger.getLogger(WiFiReceiver.class);

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				logger.debug("The wifi radio has been enabled.");
				List<String> ourWiFiConfigs = APIFactory.getPolicyApi().getAllConfiguredWiFi();
				// A null or empty config list skips WifiResetTask, so nothing is reset when no
				// Wi-Fi policy exists.
				if (ourWiFiConfigs != null && ourWiFiConfigs.size() > 0) {
					WifiResetTask.getInstance().handle(ourWiFiConfigs, context);
				}
			}
		}
	}
}
