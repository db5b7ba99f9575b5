/*
 * Runs a ServerUrlUpdate for as long as the service lives. It is created with the application
 * context and started in onCreate, and stopped in onDestroy. Binding is not supported, because
 * onBind returns null.
 */
package com.veltatia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.ServerUrlUpdate;

public class ServerUrlUpdateService extends Service{
	private static Logger logger = Logger.getLogger(ServerUrlUpdateService.class);
	private ServerUrlUpdate serverUrlUpdate;
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("ServerUrlUpdateService Started");

		serverUrlUpdate = new ServerUrlUpdate(getApplicationContext());
		serverUrlUpdate.start();
	}
	
	@Override
	public void onDestroy() {
		// The null check covers a destroy that follows an onCreate which did not reach the
		// assignment.
		if(serverUrlUpdate != null)
			serverUrlUpdate.stop();
		super.onDestroy();
	}
}
